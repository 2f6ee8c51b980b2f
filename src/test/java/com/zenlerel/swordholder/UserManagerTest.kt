/*
 * Checks that UserManager.login accepts only a matching user name and password, and that each
 * login points userDb and userConfigManager at that user's own database file and settings store.
 * Alice's book and API key are then invisible to Bob, and they come back when Alice logs in again.
 */
package com.zenlerel.swordholder

import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.zenlerel.swordholder.data.AppDatabase
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.User
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.UserRepository
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.user.UserManager
import com.zenlerel.swordholder.tools.toMD5
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    @Test
    fun loginSwitchesToTheUserWithTheirOwnBooksAndSettings() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<SwordHolderApplication>()
        val users = UserRepository(AppDatabase.getInstance(context))
        val manager = UserManager.instance
        // No user is logged in before the first login, so the current id starts at 0.
        assertEquals(0, manager.currentUserId)
        // Alice's stored password is the MD5 of "secret" while Bob's is empty, and login is given
        // plain text; the asserts below expect an empty stored password to match only an empty
        // input.
        val aliceId = users.addUser(User(userName = "alice", nickName = "A", password = "secret".toMD5())).toInt()
        val bobId = users.addUser(User(userName = "bob", nickName = "B", password = "")).toInt()

        // Wrong password, empty one for a set password, a password for an empty one, unknown user.
        assertNull(manager.login("alice", "wrong"))
        assertNull(manager.login("alice", ""))
        assertNull(manager.login("bob", "x"))
        assertNull(manager.login("nobody", ""))
        // Each failed login returns null and leaves the current user at 0.
        assertEquals(0, manager.currentUserId)

        assertEquals(aliceId, manager.login("alice", "secret")!!.userId)
        assertEquals(aliceId, manager.currentUser.userId)
        // The login reopens userDb on a file named after the user id, e.g. sh_1.db if Alice got id
        // 1.
        assertEquals("sh_$aliceId.db", userDb.openHelper.databaseName)
        BookRepository(userDb).addBook(Book(bookName = "alice's book"))
        manager.userConfigManager.saveConfig("deepseekApiKey", "alice-key")
        // Settings are written to a preferences DataStore file named sh_user_<id>, so each user's
        // keys are kept apart.
        assertTrue(context.preferencesDataStoreFile("sh_user_$aliceId").exists())

        assertEquals(bobId, manager.login("bob", "")!!.userId)
        assertEquals("sh_$bobId.db", userDb.openHelper.databaseName)
        // Bob's database and settings are separate files, so Alice's book and key are not there.
        assertEquals(emptyList<Book>(), userDb.bookDao().getAllBooks().first())
        assertNull(manager.userConfigManager.getConfig("deepseekApiKey").first())

        // Logging back in reopens Alice's files, which shows that her data outlived the switch to
        // Bob.
        assertEquals(aliceId, manager.login("alice", "secret")!!.userId)
        assertEquals(listOf("alice's book"), userDb.bookDao().getAllBooks().first().map { it.bookName })
        assertEquals("alice-key", manager.userConfigManager.getConfig("deepseekApiKey").first())
    }
}
