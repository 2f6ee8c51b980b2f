/*
 * Exercises importing a plain-text novel and exporting a book as text under Robolectric. A test
 * content provider answers name and size queries for documents whose bytes are registered with the
 * shadow resolver. A latch in the provider can hold a query, so the import's running dialog can be
 * seen. The UI tests drive MainActivity's picker flow and PassageEditActivity's export menu and
 * check toasts and stored rows. Another test runs the importer directly on a file covering its
 * heading and volume rules and on empty or unopenable files.
 */
package com.zenlerel.swordholder

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.texts
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.NovelImporter
import com.zenlerel.swordholder.tools.UriFile
import com.zenlerel.swordholder.ui.activity.MainActivity
import com.zenlerel.swordholder.ui.activity.PassageEditActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TxtImportExportTest {
    /**
     * A document provider as the system picker hands out: name and size by query. Its bytes are
     * registered with Robolectric's resolver (a ParcelFileDescriptor cannot be closed on this JVM).
     */
    class Docs : ContentProvider() {
        /**
         * Robolectric builds the provider itself, so its data lives in the companion: doc fills
         * files and the import test sets gate.
         */
        companion object {
            const val AUTHORITY = "com.zenlerel.swordholder.test.docs"
            /**
             * Keyed by the decoded last path segment, which is the document's name.
             */
            val files = mutableMapOf<String, ByteArray>()
            /**
             * Null lets queries answer at once; a latch holds them until it is counted down.
             */
            var gate: CountDownLatch? = null
        }
        override fun onCreate() = true
        /**
         * A name not in files gives a null cursor, so an unregistered document yields no row.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            files[uri.lastPathSegment]?.let { bytes ->
                gate?.await(20, TimeUnit.SECONDS)
                // One row with the display name and the byte size, as a picker document reports
                // them.
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                    .apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, bytes.size.toLong())) }
            }
        override fun getType(uri: Uri) = "text/plain"
        /**
         * Writes are not supported; insert, delete and update return fixed values.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Before
    fun registerDocs() {
        // Registered before each test so uris under AUTHORITY reach Docs.
        Robolectric.buildContentProvider(Docs::class.java).create(Docs.AUTHORITY)
    }

    /**
     * With readable = false the document is still listed with a name and size, but no input stream
     * is registered for it.
     */
    private fun doc(name: String, bytes: ByteArray, readable: Boolean = true): Uri {
        Docs.files[name] = bytes
        // The name is encoded so characters such as Chinese and dots stay in one path segment,
        // which decodes back to the files key.
        val uri = Uri.parse("content://${Docs.AUTHORITY}/" + Uri.encode(name))
        if (readable) shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    private val app get() = ApplicationProvider.getApplicationContext<SwordHolderApplication>()

    /**
     * Each of these helpers reads the first emission of a DAO flow as a snapshot.
     */
    private fun books() = runBlocking { userDb.bookDao().getAllBooks().first() }

    private fun passagesOf(bookId: Int) = runBlocking { userDb.passageDao().getPassagesByBookId(bookId).first() }

    private fun text(p: Passage) = runBlocking { userDb.longTextDao().getTextById(p.contentId).first().content }

    /**
     * Matches by prefix, since toasts can carry extra text after the resource string.
     */
    private fun waitForToast(prefix: String) =
        waitUntil("toast $prefix") { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun importTxtFromTheWorksMenuThroughThePicker() {
        // One chapter heading followed by one body line.
        val sword = doc("剑.txt", "第一章 出山\n下山 去。\n".toByteArray())
        ShadowChoreographer.setPaused(true)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        // The default story name appearing shows the main screen has loaded.
        waitForText(app.getString(R.string.default_story_name))

        fun pick(uri: Uri) {
            // The + button is the last icon-only button of the 作品 header.
            fun SemanticsNode.hasText(): Boolean = texts().isNotEmpty() || children.any { it.hasText() }
            // Picks the last clickable node with no text in itself or any descendant.
            val plus = ComposeDriver.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && !it.hasText() }
            plus.config[SemanticsActions.OnClick].action!!.invoke()
            ComposeDriver.settle()
            click(app.getString(R.string.import_txt))
            // The picker launch is checked for its action and type and then answered directly with
            // the document uri, as the system picker would answer it.
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals("text/plain", started.intent.type)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        // Holding the provider's query keeps the import running, so its task dialog can be seen
        // before the import completes.
        Docs.gate = CountDownLatch(1)
        pick(sword)
        waitForText("导入小说") // the task dialog, shown while the import runs
        Docs.gate!!.countDown()
        waitForToast(app.getString(R.string.import_success))
        waitUntil("the task dialog to close") { ComposeDriver.find("导入小说") == null }
        // The book is named after the file, without .txt.
        val book = books().single { it.bookName == "剑" }
        val passage = passagesOf(book.bookId).single()
        // The title comes from the heading line. 下山 去。 counts 4 characters because the space is
        // not counted.
        assertEquals("第一章 出山" to 4, passage.title to passage.charCount)
        // The body line is indented with two full-width spaces and followed by a blank line.
        assertEquals("　　下山 去。\n\n", text(passage))
        assertEquals(4, book.charCount)

        val count = books().size
        ShadowToast.reset()
        // No provider serves this authority, so the import fails and no book is added.
        pick(Uri.parse("content://nobody.here/x.txt"))
        waitForToast(app.getString(R.string.import_failed))
        assertEquals(count, books().size)
        // Closed and settled, so no Compose frame is left pending for the next test.
        controller.pause().stop().destroy()
        ComposeDriver.settle()
    }

    @Test
    fun importerRulesAndEmptyOrUnreadableFile() {
        // A heading-like line far longer than a title; it and the 第三卷 line after it end up as body
        // text, not headings.
        val long = "第三章 " + "长".repeat(30)
        val rules = doc("规则.v1.txt", listOf(
            "楔子 一句", "　　", "第一卷 风起", "第一章 开端", "　　第一段。", "第二章 空章", "   ", "",
            "间章 插曲", "插曲内容", long, "第三卷" + "长".repeat(50), "第二卷 云涌", "第10回 回目", "回目内容"
        ).joinToString("\n").toByteArray())

        // Runs the importer's task directly, without any UI.
        val result = runBlocking { NovelImporter(UriFile(rules)).createTask().execute(Unit) }
        // On failure, the message carries the whole stack trace.
        assertTrue(result.exceptionOrNull()?.stackTraceToString(), result.isSuccess)
        // Only .txt is stripped, so the inner dot of v1 stays in the book name.
        val book = books().single { it.bookName == "规则.v1" }
        val volumes = runBlocking { userDb.volumeDao().getVolumeByBookId(book.bookId).first() }
        // Only the two short 第一卷 and 第二卷 lines become volumes.
        assertEquals(listOf("第一卷 风起", "第二卷 云涌"), volumes.map(Volume::name))
        val passages = passagesOf(book.bookId)
        // Text before the first heading becomes 前言 with volume -1. 第二章 空章, with only blank lines
        // under it, leaves no passage. 第10回 counts as a heading.
        assertEquals(
            listOf("前言" to -1, "第一章 开端" to volumes[0].volumeId, "间章 插曲" to volumes[0].volumeId,
                "第10回 回目" to volumes[1].volumeId),
            passages.map { it.title to it.volumeId })
        // The full-width indent on 第一段。 is not doubled.
        assertEquals("　　第一段。\n\n", text(passages[1]))
        assertEquals("　　插曲内容\n\n　　$long\n\n　　第三卷${"长".repeat(50)}\n\n", text(passages[2]))
        // 楔子 一句 counts 4, with the space dropped, and 第一段。 counts 4. The interlude counts 4 for
        // 插曲内容, long.length - 1 for the long line minus its space, and 53 for the 第三卷 line. 回目内容
        // counts 4.
        assertEquals(listOf(4, 4, 4 + long.length - 1 + 53, 4), passages.map(Passage::charCount))
        // The book's count is the sum over its passages.
        assertEquals(passages.sumOf(Passage::charCount), book.charCount)

        // Empty, and listed with a size but not openable: both fail and leave no book.
        for (uri in listOf(doc("空.txt", ByteArray(0)), doc("坏.txt", ByteArray(9), readable = false))) {
            assertTrue(runBlocking { NovelImporter(UriFile(uri)).createTask().execute(Unit) }.isFailure)
        }
        assertTrue(books().none { it.bookName == "空" || it.bookName == "坏" })
    }

    @Test
    fun exportFromTheEditorMoreMenu() {
        // Builds the book straight into the database, inserting volumes and passages out of order.
        val bookId = runBlocking {
            val id = userDb.bookDao().addBook(Book(bookName = "出书")).toInt()
            suspend fun passage(title: String, volumeId: Int, order: Int) {
                val textId = userDb.longTextDao().insert(LongText(content = "${title}正文")).toInt()
                userDb.passageDao().insert(Passage(contentId = textId, bookId = id, volumeId = volumeId, title = title, order = order))
            }
            // The second volume is inserted first with order 20 and the first with order 10, so
            // the export must sort by order, not by id.
            val second = userDb.volumeDao().insert(Volume(name = "第二卷", order = 20, bookId = id)).toInt()
            val first = userDb.volumeDao().insert(Volume(name = "第一卷", order = 10, bookId = id)).toInt()
            passage("第三章", second, 10)
            passage("第二章", first, 20)
            passage("第一章", first, 10)
            // The passage with volume -1 is inserted last but must come out first.
            passage("序", -1, 0)
            id
        }
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(PassageEditActivity::class.java,
            Intent(app, PassageEditActivity::class.java).putExtra("bookId", bookId)).setup()
        // The editor's table of contents heading shows the book has loaded.
        waitForText("出书 的目录")
        // Robolectric's own MediaStore (its FakeMediaProvider) numbers the Downloads rows 1, 2...; the app
        // writes to the stream registered with Robolectric's resolver for the row's uri.
        fun row(id: Long) = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
        // Registers the target stream for the Downloads row the export will get, then opens the
        // drawer's book menu and picks export.
        fun export(id: Long, into: OutputStream) {
            shadowOf(app.contentResolver).registerOutputStream(row(id), into)
            click("目录", exact = true)
            // The book's more button sits beside 排序 at the head of the drawer.
            var more: SemanticsNode? = ComposeDriver.nodes().dropWhile { "排序" !in it.texts() }.first { "更多" in it.texts() }
            while (more!!.config.getOrNull(SemanticsActions.OnClick) == null) more = more.parent
            more.config[SemanticsActions.OnClick].action!!.invoke()
            click(app.getString(R.string.export_book), exact = true)
        }

        // The first export gets row 1 and a stream that throws on every write, so it must show the
        // failure toast.
        export(1, object : OutputStream() { override fun write(b: Int) = throw IOException("磁盘已满") })
        waitForToast(app.getString(R.string.export_txt_failed, ""))
        val out = ByteArrayOutputStream()
        // The second export gets row 2 and writes into an in-memory buffer.
        export(2, out)
        waitForToast(app.getString(R.string.export_txt_success, ""))
        val columns = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        // Reads back the display name and relative path the export stored in the fake MediaStore
        // row.
        val (name, path) = app.contentResolver.query(row(2), columns, null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) to it.getString(1) }
        // The name is the book name, a date and time stamp, then .txt.
        assertTrue(name, Regex("出书\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt").matches(name))
        assertEquals("Download", path)
        assertEquals(app.getString(R.string.export_txt_success, name), ShadowToast.getTextOfLatestToast())
        // Expected output: the volume-less 序 first, then volumes by order, each followed by its
        // passages by order. Every name and text line ends with a blank line.
        assertEquals(
            listOf("序", "序正文", "第一卷", "第一章", "第一章正文", "第二章", "第二章正文", "第二卷", "第三章", "第三章正文")
                .joinToString("") { "$it\n\n" },
            out.toString(Charsets.UTF_8))
    }
}
