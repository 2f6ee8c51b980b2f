/*
 * Imports a plain-text novel from a URI into the user database as one book with volumes and
 * passages, and reports its progress as a task. createTask wraps a preparation step that checks
 * the file's name and size and then returns the real import task, which runs on the IO dispatcher.
 * The import reads the file line by line and treats each line as a volume title, a passage title
 * or body text. Body text builds up in a shared buffer, which is saved as a passage when a new
 * title arrives and once more at end of file. The counters and the current volume and passage
 * fields are instance state shared by all these steps.
 */
package com.zenlerel.swordholder.model

import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.task.NeedPrepareTask
import com.zenlerel.swordholder.task.Task
import com.zenlerel.swordholder.tools.passageFormat
import com.zenlerel.swordholder.tools.UriFile

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull

class NovelImporter(private val file: UriFile) {

    /**
     * Bytes read so far, counting each line's encoded length plus one for its newline; progress is
     * computed from this.
     */
    private var _completedBytes: Long = 0
    private var charCount: Int = 0
    private var passageCount: Int = 0
    private var volumeCount: Int = 0
    /**
     * Title given to any text that comes before the first passage heading.
     */
    private var currentPassageTitle: String = "前言"
    private val currentContentBuilder = StringBuilder()
    private var currentVolumeTitle: String = ""
    /**
     * Stays -1 until the first volume heading, so passages before any volume are stored with
     * volume id -1.
     */
    private var currentVolumeId: Int = -1

    private val db = userDb

    // Repositories
    private val bookRepository = BookRepository(db)
    private val volumeRepository = VolumeRepository(db)
    private val passageRepository = PassageRepository(db)
    private val longTextRepository = LongTextRepository(db)
    /**
     * Set from the row id that addBook returns; every volume and passage row points at it.
     */
    private var bookId = -1

    fun createTask(): AbstractTask<Unit, Unit> = NeedPrepareTask(
        name = "导入小说",
        prepareTask = Task(
            name = "导入小说",
            progressMaxValue = 1000,
            initialMessage = "正在导入",
            taskFunc = { prepareTask(this, Unit) }
        )
    )

    /**
     * An empty file name or a zero size fails here, before any book row exists.
     */
    suspend fun prepareTask(
        taskScope: Task.TaskScope<Unit, AbstractTask<Unit, Unit>>,
        param: Unit
    ): AbstractTask<Unit, Unit> {
        taskScope.updateMessage("正在导入中")
        val (fileName, fileSize) = file.queryFileNameAndSize()
        if (fileName.isEmpty() || fileSize == 0L) throw Exception("文件打开失败")
        return Task(
            name = "导入小说",
            progressMaxValue = 1000,
            initialMessage = "正在导入 $fileName",
            taskFunc = { importNovel(this, fileName, fileSize) }
        ).withContext(Dispatchers.IO)
    }

    suspend fun importNovel(
        taskScope: Task.TaskScope<Unit, Unit>,
        fileName: String,
        fileSize: Long
    ) {
        // For example, "剑.txt" becomes "剑"; a name with no dot is kept whole.
        val novelName = fileName.substringBeforeLast(".")
        // Opened before the book row is created, so a file that cannot be read leaves no book.
        val reader = file.openFile()?.let { BufferedReader(InputStreamReader(it)) } ?: throw Exception("文件打开失败")
        taskScope.updateMessage("正在创建小说《${novelName}》")
        bookId = bookRepository.addBook(
            Book(
                bookName = novelName,
            )
        ).toInt()

        reader.use { source ->
            for (line in source.lines().iterator()) {
                scanLine(taskScope, line, fileSize)
            }
            // The last passage has no title after it to trigger a save, so it is saved here.
            submitCurrentPassage()
        }
    }

    private suspend fun scanLine(
        taskScope: Task.TaskScope<Unit, Unit>,
        line: String,
        fileSize: Long
    ) {
        taskScope.checkCancelled()
        if (lineIsVolumeTitle(line)) {
            // The pending text must be saved before the title and volume change; otherwise it
            // would be stored under the new heading.
            submitCurrentPassage()
            markNewVolume(taskScope, line)
        } else {
            if (lineIsPassageTitle(line)) {
                submitCurrentPassage()
                markNewPassage(taskScope, line)
            } else {
                currentContentBuilder.append(line).append("\n")
            }
        }

        // For example, "第一章" encodes to 9 bytes in UTF-8, which with its newline adds 10. After
        // 500 of 2000 bytes, progress is 250 of 1000.
        _completedBytes += (line.toByteArray().size + 1)
        val progress = ((_completedBytes * 1000).toDouble() / fileSize).toInt()
        taskScope.updateProgress(progress, 1000)
    }

    private suspend fun markNewPassage(
        taskScope: Task.TaskScope<Unit, Unit>,
        line: String
    ) {
        val title = line.trim()
        taskScope.updateMessage("正在创建章：$title")
        currentPassageTitle = title
        // The count goes up at the heading, so the text that follows gets order passageCount * 10;
        // text before any heading gets order 0.
        passageCount++
    }

    private suspend fun markNewVolume(
        taskScope: Task.TaskScope<Unit, Unit>,
        line: String
    ) {
        val title = line.trim()
        taskScope.updateMessage("正在创建卷《$title》")
        currentVolumeTitle = title
        // Volumes get order 0, 10, 20 and so on, in the order their headings appear.
        currentVolumeId = volumeRepository.insert(
            volume = Volume(
                name = title,
                order = volumeCount * 10,
                bookId = bookId
            )
        ).toInt()
        volumeCount++
    }

    private suspend fun submitCurrentPassage() {
        // Whitespace-only content is not stored, so two headings in a row create no passage,
        // though passageCount has still advanced.
        if (currentContentBuilder.isNotEmpty() && currentContentBuilder.any { !it.isWhitespace() }) {
            // Whitespace is not counted: "a b\n" gives 2.
            val passageLength = currentContentBuilder.filter { !it.isWhitespace() }.length
            val passage = Passage(
                contentId = longTextRepository.newLongText(currentContentBuilder.toString().passageFormat()).textId,
                bookId = bookId,
                title = currentPassageTitle,
                volumeId = currentVolumeId,
                order = passageCount * 10,
                charCount = passageLength
            )
            charCount += passageLength
            passageRepository.insert(passage)
            currentContentBuilder.clear()
            // The book's running total is read back and rewritten after every stored passage.
            val book = bookRepository.getBookById(bookId).firstOrNull()
            if (book != null) {
                val updatedBook = book.copy(charCount = charCount)
                bookRepository.updateBook(updatedBook)
            }
        }
    }


    private fun lineIsVolumeTitle(line: String): Boolean {
        // Lines longer than 50 characters are never treated as titles.
        if (line.length > 50) return false
        // Matches lines such as "第三卷 风起" or "第12卷"; the number may be Chinese numerals or digits.
        return "^第[一二三四五六七八九十百千万亿兆两零\\d]+卷.*".toRegex().matches(line.trim())
    }

    private fun lineIsPassageTitle(line: String): Boolean {
        if (line.length > 50) return false
        val trimmed = line.trim()
        // Lines starting with 间章 count as passage titles without the pattern check or the
        // 30-character limit.
        if (trimmed.startsWith("间章")) return true
        // Needs 章, 回 or 篇 after the number and a trimmed length under 30.
        return "^第[一二三四五六七八九十百千万亿兆两零\\d]+[章回篇].*"
            .toRegex()
            .matches(trimmed) && trimmed.length < 30
    }
}
