/*
 * Exports one book as a plain-text file in the Downloads folder, run as a cancellable task tree on
 * Dispatchers.IO. The prepare step loads the book and its volumes, opens a single output writer,
 * and reads the passages that belong to no volume. It then builds a combined task that writes
 * those passages first, then each volume in list order, and finally yields the file name. Every
 * write goes through the one shared BufferedWriter, so the file's order depends on the combined
 * tasks running their children in the order given.
 */
package com.zenlerel.swordholder.model

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.zenlerel.swordholder.SwordHolderApplication
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.task.NeedPrepareTask
import com.zenlerel.swordholder.task.Task
import com.zenlerel.swordholder.task.combineTasks
import com.zenlerel.swordholder.tools.toFormattedDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStream

// 导出小说类
class NovelExporter(val bookId: Int) {

    /**
     * All four repositories read from the same userDb instance.
     */
    val context = SwordHolderApplication.instance
    val bookRepository = BookRepository(userDb)
    val volumeRepository = VolumeRepository(userDb)
    val passageRepository = PassageRepository(userDb)
    val longTextRepository = LongTextRepository(userDb)

    // 创建任务
    fun createTask(): AbstractTask<Unit, String> = NeedPrepareTask(
        "导出小说",
        prepareTask = Task(
            "准备数据", 100,
            "正在准备数据..."
        ) { _ ->
            val book = bookRepository.getBookById(bookId).first()
            // A missing book stops the export before any output file is created.
            if (book == null) {
                throw Exception("未找到该小说")
            }
            updateMessage("正在导出《${book.bookName}》...")

            // 准备将小说内容输出到文件
            val volumes = volumeRepository.getVolumeByBookId(bookId).first()
            // The timestamp is appended straight after the book name with no separator, using the
            // pattern yyyy-MM-dd_HH-mm-ss, so exports of the same book taken at different seconds
            // get different names.
            val fileName = "${book.bookName}${
                System.currentTimeMillis().toFormattedDate("yyyy-MM-dd_HH-mm-ss")
            }.txt"

            // This one writer is shared by every export subtask below. It is closed by the
            // finallyDo of exportAllTask, or here if preparing fails before that task is built.
            val writer = createOutputStream(fileName)?.bufferedWriter()
                ?: throw Exception("创建输出文件失败")

            // 首先获取无卷章节
            val nonVolumePassages = try {
                // Volume id -1 is the query used here to select the passages that sit outside any
                // volume.
                passageRepository.getPassagesByBookIdAndVolumeId(
                    bookId,
                    -1
                ).first().also { checkCancelled() }
            } catch (e: Exception) {
                // The combined task below is not built, so its finallyDo can't close the writer.
                writer.close()
                throw e
            }

            // The pieces run in order: passages without a volume, then all volume tasks, then a
            // step that returns fileName as the export's String result.
            val exportAllTask = Task(
                "导出无卷章节",
                nonVolumePassages.size,
                "正在导出无卷章节..."
            ) { _ ->
                exportNonVolumePassages(this, nonVolumePassages, writer)
            }.combineTask("", exportEachVolumeTasks(volumes, writer))
                .combineTask { fileName }
                .finallyDo { writer.close() }

            return@Task exportAllTask
        }
    ).withContext(Dispatchers.IO)

    /**
     * Each volume gets its own prepare step, so a volume's passages are loaded only when that
     * volume is reached, not all at once.
     */
    private fun exportEachVolumeTasks(
        volumes: List<Volume>,
        writer: BufferedWriter
    ): AbstractTask<Unit, Unit> =  combineTasks(
        "导出小说",
        volumes.map { volume ->
            NeedPrepareTask(
                "导出卷${volume.name}",
                prepareTask = Task("准备数据") { _ ->
                    checkCancelled()

                    // 导出卷章节
                    val passages = passageRepository.getPassagesByBookIdAndVolumeId(
                        bookId,
                        volume.volumeId
                    ).first()
                    // The returned task becomes this volume's work, with its progress total set to
                    // the volume's passage count.
                    exportVolumeTask(volume, passages, writer)
                }
            )
        }
    )

    private suspend fun exportNonVolumePassages(
        scope: Task.TaskScope<Unit, Unit>,
        nonVolumePassages: List<Passage>,
        writer: BufferedWriter
    ) {
        // Each passage is written as its title, a blank line, then its body and a blank line.
        for (passage in nonVolumePassages) {
            scope.checkCancelled()
            scope.updateMessage("导出 ${passage.title}")
            // 导出章节标题
            writer.write(passage.title)
            writer.write("\n\n")

            // 导出章节内容
            val textData = longTextRepository.getTextById(passage.contentId).first()
            // If the body lookup returns null, the title is still written but no body follows it.
            if (textData != null) {
                writer.write(textData.content)
                writer.write("\n\n")
            }
        }
    }

    private fun exportVolumeTask(
        volume: Volume,
        passages: List<Passage>,
        writer: BufferedWriter
    ): Task<Unit, Unit> = Task(
        "导出卷${volume.name}", passages.size
    ) { _ ->
        checkCancelled()
        // 导出卷标题
        writer.write(volume.name)
        // The volume name comes before its passages, separated by a blank line, just like a
        // passage title.
        writer.write("\n\n")

        // 导出卷章节
        for ((i, passage) in passages.withIndex()) {
            checkCancelled()
            updateMessage("导出 ${passage.title}")
            // 导出章节标题
            writer.write(passage.title)
            writer.write("\n\n")

            // 导出章节内容
            val textData = longTextRepository.getTextById(passage.contentId).first()
            if (textData != null) {
                writer.write(textData.content)
                writer.write("\n\n")
            }
            // Progress counts finished passages; for example, after the third of five passages
            // this reports 3 of 5.
            updateProgress(i + 1, passages.size)
        }
    }

    /**
     * Returns null, never throws, when the stream can't be opened; createTask turns that null into
     * its own failure.
     */
    fun createOutputStream(fileName: String): OutputStream? {
        try {
            // From Android Q onward the file is created through MediaStore in Downloads, without a
            // direct file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                }

                val resolver = context.contentResolver
                val uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    contentValues
                )

                // A null uri from insert leads to a null stream.
                return uri?.let { resolver.openOutputStream(it) }
            } else {
                val downloadDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                // The result of mkdirs is not checked; if the folder can't be made, outputStream
                // throws and the catch below returns null.
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs()
                }
                val file = File(downloadDir, fileName)
                // File.outputStream replaces any existing file with the same name.
                return file.outputStream()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
