/*
 * Launcher activity that shows MainScreen and seeds the user database with a sample story on first
 * launch. A lifecycle coroutine reads the "firstInstall" config once. If the value is missing or
 * true, it stores "false" and then creates a Book, a LongText holding the story text, and a
 * Passage linking the two by their generated ids.
 */
package com.zenlerel.swordholder.ui.activity

import android.os.Bundle
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.user.UserManager
import com.zenlerel.swordholder.tools.getLengthWithoutSpace
import com.zenlerel.swordholder.tools.normallyToBoolean
import com.zenlerel.swordholder.ui.screen.MainScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so it applies before the base class creates the
        // window content.
        setTheme(R.style.Theme_SwordHolder)
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            val configManager = UserManager.instance.userConfigManager
            val flow = configManager.getConfig(
                key = "firstInstall",
                default = "true"
            )
            // first() takes one emission and stops collecting, so the check runs once per launch
            // rather than on every later config change.
            val result = flow.first()
            // A null result is also treated as a first install.
            if (result == null || result.normallyToBoolean()) {
                configManager.saveConfig("firstInstall", "false")
                doWhenFirstInstall()
            }
        }
    }

    @Composable
    override fun ActivityContentScreen(modifier: Modifier) {

        MainScreen(
            modifier = modifier
                .imePadding()
        )
    }


    /**
     * Inserts run in dependency order because the passage needs both the book id and the long-text
     * id. The Long ids returned by the repositories are narrowed to Int for the Passage fields.
     */
    suspend fun doWhenFirstInstall () {
        val db = userDb
        val bookRepository = BookRepository(db)
        val passageRepository = PassageRepository(db)
        val longTextRepository = LongTextRepository(db)

        val name = getString(R.string.default_story_name)
        val description = getString(R.string.default_story_description)
        val text = getString(R.string.default_story_content)
        // The same count goes to the book and to its single passage, so both totals match at
        // creation.
        val wordCount = text.getLengthWithoutSpace()

        val newBook = Book(
            bookName = name,
            bookDescription = description,
            charCount = wordCount,
        )
        val bookId = bookRepository.addBook(newBook)

        val longText = LongText(
            content = text
        )
        val longTextId = longTextRepository.insert(longText)

        val passage = Passage(
            title = name,
            bookId = bookId.toInt(),
            contentId = longTextId.toInt(),
            charCount = wordCount,
        )

        passageRepository.insert(passage)

    }
}
