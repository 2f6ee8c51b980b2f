package com.zenlerel.swordholder

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.find
import com.zenlerel.swordholder.ComposeDriver.nodes
import com.zenlerel.swordholder.ComposeDriver.select
import com.zenlerel.swordholder.ComposeDriver.settle
import com.zenlerel.swordholder.ComposeDriver.typeInto
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.user.UserManager
import com.zenlerel.swordholder.ui.activity.PassageEditActivity
import com.zenlerel.swordholder.ui.screen.OpenPassageEdit
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import com.zenlerel.swordholder.viewmodel.passage_editor.TextEditHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

/** The passage editor (PassageEditActivity). The tests share one user database, so each works on its own book. */
@RunWith(RobolectricTestRunner::class)
class PassageEditorTest {
    private val app get() = ApplicationProvider.getApplicationContext<SwordHolderApplication>()

    private fun <T> db(block: suspend UserDatabase.() -> T): T = runBlocking(Dispatchers.IO) { userDb.block() }

    /** A book with [volumes] and [passages] (title, volume index or -1, text), orders 0, 10, 20... */
    private fun addBook(name: String, volumes: List<String>, passages: List<Triple<String, Int, String>>, single: Boolean = false): Int = db {
        val id = bookDao().addBook(Book(bookName = name, singlePassage = single)).toInt()
        val volumeIds = volumes.mapIndexed { i, v -> volumeDao().insert(Volume(name = v, order = i, bookId = id)).toInt() }
        passages.forEachIndexed { i, (title, v, text) ->
            val textId = longTextDao().insert(LongText(content = text)).toInt()
            passageDao().insert(Passage(contentId = textId, bookId = id, title = title, volumeId = volumeIds.getOrElse(v) { -1 },
                order = i * 10, charCount = text.count { !it.isWhitespace() }))
        }
        id
    }

    private fun passages(bookId: Int) = db { passageDao().getPassagesByBookId(bookId).first() }
    private fun passage(bookId: Int, title: String) = passages(bookId).single { it.title == title }
    private fun text(p: Passage) = db { longTextDao().getTextById(p.contentId).first()?.content }
    private fun book(bookId: Int) = db { bookDao().getBookById(bookId).first() }

    /** Leaves any open editor and opens one the way the 作品 tab does (OpenPassageEdit). */
    private fun open(bookId: Int): PassageEditActivity {
        closeEditors()
        // A paused choreographer lets each test's frames run from the looper clock.
        ShadowChoreographer.setPaused(true)
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        OpenPassageEdit(from, book(bookId))()
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(PassageEditActivity::class.java, intent).setup().also { opened += it }.get().also { settle() }
    }

    private val opened = mutableListOf<ActivityController<*>>()

    private fun viewModel(activity: PassageEditActivity) = ViewModelProvider(activity)[PassageEditorViewModel::class.java]

    /** The soft keyboard opening or closing, as the window's IME insets report it. */
    private fun keyboard(activity: Activity, up: Boolean, height: Int = 600) {
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, if (up) height else 0))
            .setVisible(WindowInsetsCompat.Type.ime(), up).build()
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
        settle()
    }

    /** Whether the button described (or labelled) [name] is enabled. */
    private fun enabled(name: String): Boolean {
        var node = nodes().last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(name) == true }
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        return node.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** How many plain texts (not descriptions) read [text]. */
    private fun labels(text: String) = nodes().count { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    private fun editorTexts() = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    private fun volumes(bookId: Int) = db { volumeDao().getVolumeByBookId(bookId).first() }

    private fun tap(node: SemanticsNode) {
        var n = node
        while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    /** Picks [item] in the drawer's own menu (its first 更多). */
    private fun menu(item: String) {
        tap(nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("更多") })
        click(item, exact = true)
    }

    /** Picks [item] in the menu of the drawer row titled [title]. */
    private fun rowMenu(title: String, item: String) {
        val row = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == title } == true }.parent!!
        tap(row.tree().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("更多") })
        click(item, exact = true)
    }

    private fun config(key: String) = runBlocking { UserManager.instance.userConfigManager.getConfig(key).first() }

    /**
     * Closes the editors and lets their last frames run: a frame still pending when a test ends
     * would leave Compose's frame clock stuck for the next test of the class.
     */
    private fun closeEditors() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        settle(40)
    }

    @After
    fun closeEditorsAndResetSettings() = runBlocking {
        closeEditors()
        listOf("showActionBarText", "actionBarAlwaysShow", "showCharCount", "autoIndent").forEach {
            UserManager.instance.userConfigManager.removeConfig(it)
        }
    }

    @Test
    fun typingSavesTextAndCountsWithIndentUndoActionBarCopyAndTitle() {
        val bookId = addBook("写作", emptyList(), listOf(Triple("第一章", -1, "　　甲乙丙"), Triple("第二章", -1, "一二三四五六七八九十")))
        val activity = open(bookId)
        waitForText("　　甲乙丙", exact = true)
        typeInto("　　甲乙丙", "　　甲乙丙丁")
        val first = passage(bookId, "第一章")
        waitUntil("text and counts saved") {
            text(first) == "　　甲乙丙丁" && passage(bookId, "第一章").charCount == 4 && book(bookId).charCount == 14
        }
        waitForText("4字", exact = true)
        // A new line copies the indent of its line.
        typeInto("　　甲乙丙丁", "　　甲乙丙丁\n")
        waitForText("　　甲乙丙丁\n　　", exact = true)

        // The action bar shows while the keyboard is up.
        assertNull(find("撤销"))
        keyboard(activity, true)
        click("撤销", exact = true)
        waitForText("　　甲乙丙丁", exact = true)
        click("重做", exact = true)
        waitForText("　　甲乙丙丁\n　　", exact = true)
        assertFalse(enabled("复制"))
        assertTrue(enabled("缩进"))
        click("全选", exact = true)
        assertTrue(enabled("复制"))
        assertFalse(enabled("缩进"))
        click("剪切", exact = true)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("　　甲乙丙丁\n　　", clipboard.primaryClip!!.getItemAt(0).text)
        waitUntil("cut saved") { text(first) == "" && book(bookId).charCount == 10 }
        click("粘贴", exact = true)
        waitUntil("paste saved") { text(first) == "　　甲乙丙丁\n　　" }
        click("复制全文")
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        click("格式化", exact = true)
        waitUntil("formatted") { "　　甲乙丙丁\n\n" in editorTexts() }
        click("选段", exact = true)
        click("删除", exact = true)
        waitUntil("paragraph deleted") { "\n\n" in editorTexts() }
        click("清除", exact = true)
        waitUntil("cleared and saved") { text(first) == "" }

        typeInto("第一章", "序章")
        waitUntil("title saved") { passages(bookId).any { it.title == "序章" } }
        assertEquals("写作", book(bookId).bookName)
        // A single-passage work takes its passage's title as its name.
        val single = addBook("单篇", emptyList(), listOf(Triple("单篇", -1, "　　文")), single = true)
        open(single)
        typeInto("单篇", "新名", exact = true)
        waitUntil("work renamed") { book(single).bookName == "新名" && passages(single)[0].title == "新名" }
    }

    @Test
    fun configDialogSavesEachSettingAndAppliesItAtOnce() {
        val bookId = addBook("配置", emptyList(), listOf(Triple("一", -1, "　　天地")))
        val activity = open(bookId)
        waitForText("　　天地", exact = true)
        keyboard(activity, true)
        click("配置", exact = true)
        listOf("显示操作栏文字", "操作栏常驻", "开启字数统计", "自动缩进").forEach { waitForText(it, exact = true) }
        click("操作栏常驻", exact = true)
        waitUntil("always shown saved") { config("actionBarAlwaysShow") == "true" }
        keyboard(activity, false)
        waitForText("撤销", exact = true)
        assertEquals(1, labels("格式化"))
        click("显示操作栏文字", exact = true)
        waitUntil("labels hidden") { config("showActionBarText") == "false" && labels("格式化") == 0 }
        assertEquals(2, labels("2字"))
        click("开启字数统计", exact = true)
        waitUntil("count hidden") { config("showCharCount") == "false" && labels("2字") == 1 }
        click("自动缩进", exact = true)
        waitUntil("indent off saved") { config("autoIndent") == "false" }
        typeInto("　　天地", "　　天地\n")
        waitUntil("saved without indent") { text(passage(bookId, "一")) == "　　天地\n" }
    }

    @Test
    fun openingTheKeyboardKeepsTheCursorsLineInView() {
        val text = (1..150).joinToString("\n") { "　　第${it}行" }
        val bookId = addBook("长篇", emptyList(), listOf(Triple("一", -1, text)))
        val activity = open(bookId)
        waitForText("　　第1行")
        val field = { nodes().last { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text } }
        var viewport = field()
        while (viewport.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) == null) viewport = viewport.parent!!
        val scroll = { nodes().single { it.id == viewport.id }.config[SemanticsProperties.VerticalScrollAxisRange].value() }

        // A keyboard lower than the test screen (470 px); a cursor at the start is in view: nothing moves.
        select("　　第1行", 0)
        keyboard(activity, true, 200)
        assertEquals(0f, scroll())
        keyboard(activity, false)

        // Near the end, the text scrolls until the cursor's line shows above the keyboard.
        select("　　第1行", text.length - 2)
        keyboard(activity, true, 200)
        val layout = mutableListOf<TextLayoutResult>()
        field().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        val line = layout[0].getCursorRect(text.length - 2).translate(field().positionInRoot)
        val shown = nodes().single { it.id == viewport.id }.boundsInRoot
        assertTrue(scroll() > 0f && line.top >= shown.top && line.bottom <= shown.bottom)
    }

    @Test
    fun drawerSwitchesCreatesRenamesDeletesRenumbersAndPastes() {
        val bookId = addBook("卷册", listOf("第三卷 上", "下"), listOf(Triple("楔子", -1, "　　楔子文"),
            Triple("第一章 甲", 0, "　　甲文"), Triple("第五章 乙", 0, "　　乙文"), Triple("丙", 1, "　　丙文")))
        open(bookId)
        waitForText("　　楔子文", exact = true)
        click("目录")
        waitForText("Close navigation menu")
        click("第五章 乙", exact = true)
        waitForText("　　乙文", exact = true)
        waitUntil("drawer closed") { find("Close navigation menu") == null }

        // A new passage goes to the end of the last volume, opened with its title focused.
        click("+ 新章节")
        waitUntil("title focused") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "新章节" && it.config.getOrNull(SemanticsProperties.Focused) == true } }
        assertEquals(volumes(bookId)[1].volumeId to 40, passage(bookId, "新章节").let { it.volumeId to it.order })
        menu("新建卷")
        typeInto("", "终卷")
        click("确定", exact = true)
        rowMenu("下", "重命名")
        typeInto("下", "下卷", exact = true)
        click("确定", exact = true)
        waitUntil("volume added and renamed") { volumes(bookId).map { it.name } == listOf("第三卷 上", "下卷", "终卷") }

        // Deleting the open passage, then the volume holding the next one, moves the editor to the nearest passage.
        val removed = passage(bookId, "新章节")
        rowMenu("新章节", "删除")
        click("确定", exact = true)
        waitForText("　　丙文", exact = true)
        val third = passage(bookId, "丙")
        rowMenu("下卷", "删除")
        waitForText("确定删除《下卷》及其中的章节吗？")
        click("确定", exact = true)
        waitForText("　　乙文", exact = true)
        waitUntil("volume deleted") { volumes(bookId).size == 2 && passages(bookId).size == 3 && book(bookId).charCount == 7 }
        assertNull(text(removed))
        assertNull(text(third))

        menu("自动修正卷章序号")
        waitUntil("renumbered") {
            volumes(bookId).map { it.name } == listOf("第1卷 上", "第2卷 终卷") &&
                passages(bookId).map { it.title } == listOf("楔子", "第1章 甲", "第2章 乙")
        }
        // The open passage shows its new title and keeps it when its text is saved.
        waitUntil("title refreshed") { "第2章 乙" in editorTexts() }
        typeInto("　　乙文", "　　乙文。")
        waitUntil("saved with the new title") {
            passages(bookId).any { it.title == "第2章 乙" && text(it) == "　　乙文。" } && book(bookId).charCount == 8
        }

        // 粘贴导入 makes a passage of the clipboard's text; it is the one opened next time.
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", "一段\n二段"))
        menu("粘贴导入")
        waitUntil("pasted") { passages(bookId).any { it.volumeId == volumes(bookId)[1].volumeId && text(it) == "　　一段\n\n　　二段\n\n" } }
        val activity = open(bookId)
        waitForText("　　一段\n\n　　二段\n\n", exact = true)

        // With 拖动排序 on, a long press and drag swaps passages, swaps volumes and moves a passage to
        // the top of the volume it is dropped on; the open passage keeps its place when saved.
        click("目录")
        menu("拖动排序")
        waitUntil("rows show drag handles") { nodes().count { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("更多") } == 1 }
        drag(activity, "第2章 乙", "第1章 甲")
        waitUntil("passages swapped") { passage(bookId, "第2章 乙").order < passage(bookId, "第1章 甲").order }
        drag(activity, "第2卷 终卷", "第1卷 上")
        waitUntil("volumes swapped") { volumes(bookId).map { it.name } == listOf("第2卷 终卷", "第1卷 上") }
        drag(activity, "新章节", "第1卷 上")
        waitUntil("passage moved") { passages(bookId).filter { it.volumeId == volumes(bookId)[1].volumeId }.map { it.title } == listOf("新章节", "第2章 乙", "第1章 甲") }
        typeInto("　　一段", "　　一段")
        waitUntil("text saved") { text(passage(bookId, "新章节")) == "　　一段" }
        assertEquals(volumes(bookId)[1].volumeId, passage(bookId, "新章节").volumeId)
    }

    /** A long press on the drawer row [from], then a drag until it lies over the row [to]. */
    private fun drag(activity: Activity, from: String, to: String) {
        fun center(t: String) = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }.boundsInWindow.center
        val a = center(from)
        val b = center(to)
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, a.x, y, 0))
        send(MotionEvent.ACTION_DOWN, a.y)
        // The long-press timeout runs on a real-time clock.
        settle(40)
        Thread.sleep(800)
        settle(5)
        // Somewhat past the target's middle, as the list only swaps once the row has crossed it.
        (1..15).forEach { send(MotionEvent.ACTION_MOVE, a.y + (b.y - a.y) * it / 10); settle(2) }
        send(MotionEvent.ACTION_UP, a.y + (b.y - a.y) * 1.5f)
        settle()
    }

    @Test
    fun deletingTheOpenPassageOpensTheNearestOne() {
        val bookId = addBook("邻近", emptyList(), listOf(Triple("x", -1, "　　x"), Triple("y", -1, "　　y"), Triple("z", -1, "　　z")))
        val vm = viewModel(open(bookId))
        fun settled(left: Int, text: String) = waitUntil("$left left, showing $text") {
            passages(bookId).size == left && !vm.passageSwitching.value && text in editorTexts()
        }
        settled(3, "　　x")
        vm.removePassage(passage(bookId, "x").passageId)
        settled(2, "　　y")
        vm.changePassage(passage(bookId, "z").passageId)
        settled(2, "　　z")
        vm.removePassage(passage(bookId, "z").passageId)
        settled(1, "　　y")
        // The last one gone, the editor offers a new passage.
        vm.removePassage(passage(bookId, "y").passageId)
        waitForText("新章节", exact = true)
        waitUntil("all deleted") { passages(bookId).isEmpty() }
        assertNull(vm.currentPassage.value)
    }

    @Test
    fun autoIndentOnlyForATypedNewLineAndUndoRedoLimits() {
        val vm = PassageEditorViewModel()
        fun type(text: String, cursor: Int) = vm.updateTextValue(TextFieldValue(text, TextRange(cursor)))
        type("　　ab", 3)
        type("　　a\nb", 4)
        assertEquals(TextFieldValue("　　a\n　　b", TextRange(6)), vm.textValue.value)
        // A pasted "\nc" and a new line away from the cursor are left as they are.
        type("　　a\n　　\ncb", 8)
        assertEquals("　　a\n　　\ncb", vm.textValue.value.text)
        type("　　ab", 4)
        type("　　a\nb", 4)
        assertEquals("　　a\nb", vm.textValue.value.text)

        // 30 entries are kept; a new edit drops what could be redone.
        val history = TextEditHistory(TextFieldValue("0"))
        assertNull(history.undo())
        (1..35).forEach { history.addHistory(TextFieldValue("$it")) }
        assertEquals((6..34).reversed().map { "$it" }, generateSequence { history.undo() }.map { it.text }.toList())
        assertEquals("7", history.redo()?.text)
        history.addHistory(TextFieldValue("x"))
        assertNull(history.redo())
        assertEquals("7", history.undo()?.text)
    }

    @Test
    fun passageAndVolumeOrderRules() {
        val bookId = addBook("次序", listOf("一", "二", "空"), emptyList())
        val (v1, v2, empty) = volumes(bookId).map { it.volumeId }
        val passageRepository = PassageRepository(userDb)
        fun add(title: String, volumeId: Int, order: Int) =
            db { passageDao().insert(Passage(bookId = bookId, title = title, volumeId = volumeId, order = order)).toInt() }
        fun inVolume(volumeId: Int) = passages(bookId).filter { it.volumeId == volumeId }.map { it.title to it.order }

        // Equal orders: the two trade places and the volume is renumbered 1, 11, 21.
        val a = add("a", v1, 5)
        val b = add("b", v1, 5)
        val c = add("c", v1, 5)
        db { passageRepository.swapPassageOrder(a, c) }
        assertEquals(listOf("c" to 1, "b" to 11, "a" to 21), inVolume(v1))
        db { passageRepository.swapPassageOrder(a, b) }
        val d = add("d", v2, 0)
        db { passageRepository.swapPassageOrder(a, d) }
        assertEquals(listOf("c" to 1, "a" to 11, "b" to 21), inVolume(v1))

        // Into another volume: 10 before its first, 10 after its last, 0 in an empty one.
        db { passageRepository.movePassageToAnotherVolume(c, v2, true) }
        db { passageRepository.movePassageToAnotherVolume(b, v2, false) }
        db { passageRepository.movePassageToAnotherVolume(a, empty, false) }
        assertEquals(listOf("c" to -10, "d" to 0, "b" to 10), inVolume(v2))
        assertEquals(listOf("a" to 0), inVolume(empty))

        // movePassage puts a passage before another: at the top, into a gap, or pushing the rest on.
        val e = add("e", v2, 11)
        val f = add("f", v2, 40)
        db { passageRepository.movePassage(f, c) }
        assertEquals("f" to -20, inVolume(v2).first())
        db { passageRepository.movePassage(f, b) }
        db { passageRepository.movePassage(c, e) }
        db { passageRepository.movePassage(d, null) }
        assertEquals(listOf("f" to 5, "b" to 10, "c" to 11, "e" to 21, "d" to 31), inVolume(v2))

        val volumeRepository = VolumeRepository(userDb)
        db { volumeRepository.swapVolumeOrder(v1, v2) }
        assertEquals(listOf("二" to 0, "一" to 1, "空" to 2), volumes(bookId).map { it.name to it.order })
        db { volumes(bookId).forEach { volumeDao().update(it.copy(order = 7)) } }
        db { volumeRepository.swapVolumeOrder(v1, empty) }
        assertEquals(listOf("空" to 1, "二" to 11, "一" to 21), volumes(bookId).map { it.name to it.order })
    }
}
