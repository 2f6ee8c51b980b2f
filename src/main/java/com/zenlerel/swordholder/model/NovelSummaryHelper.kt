/*
 * Builds AI-generated summaries for one book's passages and volumes. getAllPassagesInOrder streams
 * the book's passages in reading order, and getNonSummaryPassagesBefore uses it to find earlier
 * passages that still lack a summary. The two create methods each build a preparation Task that
 * gathers novel info and earlier summaries from a NovelInfoHelper and fills a prompt template.
 * That Task returns a message task chained to an AI task whose reply content is the final String.
 * The preparation Task is then handed to a NeedPrepareTask.
 */
package com.zenlerel.swordholder.model

import com.zenlerel.swordholder.aitool.Message
import com.zenlerel.swordholder.aitool.createAiTask
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.prompt.PROMPT_SUMMARY
import com.zenlerel.swordholder.model.prompt.PROMPT_SUMMARY_VOLUME
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.task.DirectTask
import com.zenlerel.swordholder.task.NeedPrepareTask
import com.zenlerel.swordholder.task.Task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile

/**
 * bookId scopes every passage and volume query made by this helper.
 */
class NovelSummaryHelper(internal val bookId: Int) {

    private val bookRepository = BookRepository(userDb)
    private val volumeRepository = VolumeRepository(userDb)
    internal val passageRepository = PassageRepository(userDb)
    private val longTextRepository = LongTextRepository(userDb)
    /**
     * Passages are collected in reading order and collection stops before passageId, so the target
     * itself is excluded. If passageId is never found, every passage of the book is collected.
     * Each collected passage then costs one text lookup in the filter below.
     */
    suspend fun getNonSummaryPassagesBefore(passageId: Int): List<Passage> {
        val list = mutableListOf<Passage>()
        getAllPassagesInOrder().takeWhile {
            it.passageId != passageId
        }.collect { list.add(it) }

        // Keep passages that have no stored summary or only a blank one
        return list.filter {
            // A simpleContentId of -1 means no summary text was ever linked, so the passage is
            // kept without a lookup.
            if (it.simpleContentId != -1) {
                // firstOrNull reads only the flow's current value, so this check does not keep
                // observing later changes.
                val text = longTextRepository.getTextById(it.simpleContentId).firstOrNull()
                text == null || text.content.isBlank()
            } else {
                true
            }
        }
    }

    // Passages without a volume first, then each volume's passages in volume order
    fun getAllPassagesInOrder(): Flow<Passage> = flow {
        // A volumeId of -1 selects passages that belong to no volume. A null list emits nothing.
        passageRepository.getPassagesByBookIdAndVolumeId(bookId, -1).firstOrNull()?.forEach {
            emit(it)
        }
        // A missing volume list is treated as empty, so only the volume-less passages are emitted.
        val volumes = volumeRepository.getVolumeByBookId(bookId).firstOrNull() ?: listOf()
        for (volume in volumes) {
            passageRepository.getPassagesByBookIdAndVolumeId(bookId, volume.volumeId)
                .firstOrNull()?.forEach { emit(it) }
        }
    }

    fun createSummaryVolumeTask(
        volumeId: Int,
        novelInfoHelper: NovelInfoHelper = NovelInfoHelper(
            bookId
        )
    ): AbstractTask<Unit, String> {
        // The block returns the task that calls the model, not the summary itself. Its total of 1
        // matches updateProgress(1, 1).
        val task = Task<Unit, AbstractTask<Unit, String>>(
            "准备生成卷摘要",
            1
        ) { _ ->
            updateMessage("正在获取小说信息")
            val novelInfo = novelInfoHelper.getNovelInfo()
            val previousChapters = novelInfoHelper.getSummaryBeforeVolume(volumeId)
            updateProgress(0, 1)
            updateMessage("正在拼接本卷内容")
            val currentVolume = novelInfoHelper.getSummariesOfVolumePassages(volumeId)
            updateProgress(1, 1)
            val promptParams = mapOf(
                "novelInfo" to novelInfo,
                "previousChapters" to previousChapters,
                "currentVolume" to currentVolume
            )
            val messages = DirectTask<Unit, List<Message>>(
                name = "生成消息列表",
                obj = PROMPT_SUMMARY_VOLUME.toMessageList(promptParams)
            )
            val aiTask = createAiTask("生成卷摘要")
            // combineTask feeds the built messages into aiTask, and convert keeps only the reply's
            // content so the result type is String.
            messages.combineTask("调用模型", aiTask).convert { it.content }
        }
        return NeedPrepareTask(
            "生成卷摘要",
            prepareTask = task
        )
    }

    fun createGenerateSummaryTask(
        passageId: Int,
        novelInfoHelper: NovelInfoHelper = NovelInfoHelper(bookId)
    ): AbstractTask<Unit, String> {
        // The total of 3 matches the three updateProgress steps below.
        val task = Task<Unit, AbstractTask<Unit, String>>(
            "准备生成摘要",
            3
        ) { _ ->
            updateMessage("正在获取小说信息")
            val novelInfo = novelInfoHelper.getNovelInfo()
            updateProgress(1, 3)
            updateMessage("正在获取前文摘要")
            val previousChapters =
                novelInfoHelper.getPreviousChapterSummaries(passageId, 3, bookId)
            updateMessage("正在获取当前篇章内容")
            updateProgress(2, 3)
            val title = passageRepository.getPassageById(passageId).first()?.title
            val currentChapter = novelInfoHelper.getPassageContent(passageId)
            // trimIndent removes the shared indentation, so the prompt receives a "== title =="
            // heading line, a blank line, then the chapter text.
            val currentWithTitle = """
                    == $title ==
                    
                    $currentChapter
                
                """.trimIndent()
            updateProgress(3, 3)
            val promptParams = mapOf(
                "novelInfo" to novelInfo,
                "previousChapters" to previousChapters,
                "currentChapter" to currentWithTitle
            )
            val messages = DirectTask<Unit, List<Message>>(
                name = "生成消息列表",
                obj = PROMPT_SUMMARY.toMessageList(promptParams)
            )
            val aiTask = createAiTask("生成摘要")
            messages.combineTask("调用模型", aiTask).convert { it.content }
        }
        return NeedPrepareTask(
            "生成摘要",
            3,
            99,
            task
        )
    }
}
