/*
 * Drives the 作品 tab of MainActivity and the editor it opens under Robolectric, using ComposeDriver
 * to find, click and type into on-screen text. Rows are written and read straight through the DAOs
 * with db and addBook, so each test can set up its own books and check the database after acting
 * on the screen. Every activity goes through start, which pauses the choreographer and records the
 * controller so closeActivities can tear it down after the test. The tests cover the list with its
 * filters and then creating, editing, deleting and opening a work.
 */
package com.zenlerel.swordholder

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.zenlerel.swordholder.ComposeDriver.allTexts
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.find
import com.zenlerel.swordholder.ComposeDriver.longClick
import com.zenlerel.swordholder.ComposeDriver.nodes
import com.zenlerel.swordholder.ComposeDriver.settle
import com.zenlerel.swordholder.ComposeDriver.texts
import com.zenlerel.swordholder.ComposeDriver.typeInto
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.userDb
import androidx.lifecycle.lifecycleScope
import com.zenlerel.swordholder.ui.activity.MainActivity
import com.zenlerel.swordholder.ui.activity.PassageEditActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The 作品 tab of MainActivity; the tests share one user database, so each works on its own books. */
@RunWith(RobolectricTestRunner::class)
class WorksScreenTest {
    /**
     * Controllers made by start, kept so closeActivities can pause, stop and destroy each one; a
     * test that destroys one itself removes it first.
     */
    private val started = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> start(type: Class<T>, intent: Intent?): ActivityController<T> {
        ShadowChoreographer.setPaused(true) // an open menu would keep an unpaused choreographer busy forever
        return Robolectric.buildActivity(type, intent).setup().also { started.add(it); settle() }
    }

    private fun launch(): MainActivity {
        val app = ApplicationProvider.getApplicationContext<SwordHolderApplication>()
        // Starts MainActivity with the package's launch intent, as a launcher would.
        return start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).get()
    }

    /** Compose's frame clock outlives the test: a frame left pending at its end would stall the next test's screens. */
    @After
    fun closeActivities() {
        started.forEach { it.pause().stop().destroy() }
        settle()
    }

    /**
     * Runs the block blocking on Dispatchers.IO with userDb as receiver, so tests can call suspend
     * DAO methods and Flow.first() from the test thread and use the DAO getters unqualified.
     */
    private fun <T> db(block: suspend UserDatabase.() -> T): T = runBlocking(Dispatchers.IO) { userDb.block() }

    /** A book with [passages] passages, each with a text and a summary text. */
    private fun addBook(name: String, order: Int = 0, single: Boolean = false, chars: Int = 0, passages: Int = 0,
                        description: String = ""): Int = db {
        // The book row goes in first because its generated id becomes the bookId of each passage.
        val id = bookDao().addBook(Book(bookName = name, bookDescription = description, bookOrder = order,
            singlePassage = single, charCount = chars)).toInt()
        // Passage i gets two LongText rows, a body "<name> 正文i" and a summary "<name> 小结i", and
        // the title "<name> 第i+1章"; passages = 2 gives four texts and chapters 第1章 and 第2章.
        repeat(passages) { i ->
            val text = longTextDao().insert(LongText(content = "$name 正文$i")).toInt()
            val summary = longTextDao().insert(LongText(content = "$name 小结$i")).toInt()
            passageDao().insert(Passage(contentId = text, simpleContentId = summary, bookId = id, title = "$name 第${i + 1}章", order = i))
        }
        id
    }

    private fun invokeClick(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // Walks up from the node to the nearest ancestor that has an OnClick action, because the
        // text node itself may not be the clickable one; a node with no such ancestor ends in a
        // NullPointerException.
        while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Opens the title menu (the first of these texts on screen; the tab 作品 comes later) and picks [option]. */
    private fun filter(option: String) {
        // The title menu's text is whichever of the three titles the current filter shows, so the
        // first node holding any of them is taken.
        invokeClick(nodes().first { it.texts().any { t -> t in listOf("作品", "书籍", "单章") } })
        click(option)
    }

    @Test
    fun listShowsBooksInOrderWithDescriptionsAndFilters() {
        val main = launch()
        // Waits until MainActivity's lifecycleScope has no child jobs, so first-start seeding has
        // finished; without this, seeded rows could be written after the tables are cleared.
        waitUntil("first-start seeding") { main.lifecycleScope.coroutineContext.job.children.none() }
        db { clearAllTables() }
        waitForText("还没有作品")
        filter("书籍")
        waitForText("没有书籍")
        filter("单章")
        waitForText("没有单章")
        // Goes back to 全部 before adding books, so all three are listed.
        filter("全部")
        addBook("长篇", order = 2, chars = 12345, passages = 2)
        addBook("短文", order = 1, single = true, chars = 9999, passages = 1)
        addBook("空书", order = 0)
        // A book of two passages and 12345 characters shows as 共2章 1.2万字, a single-passage work of
        // 9999 shows its count as is, and a book with no passages shows 无内容.
        listOf("共2章 1.2万字", "单章 9999字", "无内容").forEach { waitForText(it) }
        // The books were added with order 2, 1, 0 and are expected sorted by bookOrder, not by
        // when they were inserted.
        assertEquals(listOf("空书", "短文", "长篇"), allTexts().filter { it in listOf("长篇", "短文", "空书") })
        filter("书籍")
        // 短文 is the only single-passage work, so 书籍 hides it alone and 单章 shows it alone.
        waitUntil("books only") { find("短文") == null && find("长篇") != null && find("空书") != null }
        filter("单章")
        waitUntil("single passages only") { find("短文") != null && find("长篇") == null && find("空书") == null }
    }

    @Test
    fun newWorkNeedsATitleAndASinglePassageWorkGetsItsPassage() {
        launch()
        // Picks the second clickable node with the Button role and no text, which the test expects
        // to open the menu holding 新建作品.
        val plus = nodes().filter {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.texts().isEmpty()
        }[1]
        invokeClick(plus)
        click("新建作品")
        // The books before the empty-title attempt, so the test can show that it added no row.
        val before = db { bookDao().getAllBooks().first() }
        click("创建", exact = true)
        waitForText("标题不能为空")
        assertEquals(before, db { bookDao().getAllBooks().first() })

        typeInto("标题", "短篇新作", exact = true)
        click("单章作品")
        click("创建", exact = true)
        waitUntil("dialog closed and work listed") { find("新建作品") == null && find("短篇新作") != null }
        val book = db { bookDao().getAllBooks().first() }.single { it.bookName == "短篇新作" }
        assertTrue(book.singlePassage)
        assertEquals(listOf("短篇新作"), db { passageDao().getPassagesByBookId(book.bookId).first() }.map { it.title })
    }

    @Test
    fun modifyWorkSavesNameAndDescriptionButRefusesAnEmptyTitle() {
        val id = addBook("待改作品", description = "旧的描述")
        launch()
        longClick("待改作品")
        click("修改", exact = true)
        // The name field is found by its current text and emptied; once it is empty it is found by
        // its label 标题.
        typeInto("待改作品", "")
        click("确定", exact = true)
        waitForText("标题不能为空")
        assertEquals("待改作品", db { bookDao().getBookById(id).first() }.bookName)

        typeInto("标题", "已改作品", exact = true)
        typeInto("旧的描述", "新的描述")
        click("确定", exact = true)
        waitUntil("dialog closed") { find("修改作品信息") == null }
        val book = db { bookDao().getBookById(id).first() }
        assertEquals("已改作品" to "新的描述", book.bookName to book.bookDescription)
        waitForText("已改作品")
    }

    @Test
    fun deleteAsksFirstThenRemovesTheBookWithItsVolumesPassagesAndTextsShowingProgress() {
        val id = addBook("待删作品", passages = 30)
        db { volumeDao().insert(Volume(name = "第一卷", order = 0, bookId = id)) }
        // Thirty passages with a body and a summary each give 60 text ids to watch.
        val textIds = db { passageDao().getPassagesByBookId(id).first() }.flatMap { listOf(it.contentId, it.simpleContentId) }
        // Counts the book row, its passages, its volumes and its texts; before deletion this gives
        // [1, 30, 1, 60].
        fun remaining() = db {
            listOf(bookDao().getAllBooks().first().count { it.bookId == id }, passageDao().getPassagesByBookId(id).first().size,
                volumeDao().getVolumeByBookId(id).first().size, longTextDao().getAllTexts().first().count { it.textId in textIds })
        }
        launch()
        longClick("待删作品")
        click("删除", exact = true)
        waitForText("确定删除《待删作品》吗？")
        click("取消", exact = true)
        waitUntil("dialog closed") { find("确定删除") == null }
        assertEquals(listOf(1, 30, 1, 60), remaining())

        longClick("待删作品")
        click("删除", exact = true)
        // Clicks with rounds = 0 so that the next line can still catch the 删除书籍 progress text
        // before deletion ends.
        click("确定", exact = true, rounds = 0)
        waitForText("删除书籍")
        waitUntil("book removed") { find("待删作品") == null && find("删除书籍") == null }
        assertEquals(listOf(0, 0, 0, 0), remaining())
    }

    @Test
    fun tappingAWorkOpensItsLastBrowsedPassageElseItsFirst() {
        val id = addBook("打开的书", passages = 2)
        val main = launch()
        click("打开的书", exact = true)
        // Robolectric records the started intent instead of launching it, so the test checks it
        // and starts the editor by hand.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PassageEditActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getIntExtra("bookId", -1))
        val editor = start(PassageEditActivity::class.java, intent)
        waitForText("打开的书 第1章")
        waitForText("打开的书 正文0")
        // Taken out of started before it is destroyed here, so that closeActivities does not tear
        // it down a second time.
        started.remove(editor)
        editor.pause().stop().destroy()

        val second = db { passageDao().getPassagesByBookId(id).first()[1].passageId }
        // With the last browsed passage set to the second one, the same intent now opens 第2章, so
        // the editor reads this field when it starts; the intent carries only the bookId.
        db { bookDao().updateLastBrowsePassageId(id, second) }
        start(PassageEditActivity::class.java, intent)
        waitForText("打开的书 第2章")
        waitForText("打开的书 正文1")
        assertNull(find("打开的书 正文0"))
    }
}
