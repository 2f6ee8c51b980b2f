/*
 * Builds plain-text context about one book for novel writing, reading books, volumes, passages and
 * long-text records through repositories over userDb, and writes passage and volume summaries
 * back. Summaries and contents live in separate long-text records that passages (contentId,
 * simpleContentId) and volumes (summaryId) reference by id, and every read takes only the first
 * emission of a repository flow. Readers other than getNovelInfo return an empty string when a
 * record is missing. The setters either overwrite the referenced text or insert a new one and
 * point the owner at it. getPreviousChapterSummaries orders the whole book's passages and mixes
 * volume summaries, passage summaries and full text up to a given passage.
 */
package com.zenlerel.swordholder.model

import android.util.Log
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.repository.BookRepository
import com.zenlerel.swordholder.data.repository.LongTextRepository
import com.zenlerel.swordholder.data.repository.PassageRepository
import com.zenlerel.swordholder.data.repository.VolumeRepository
import kotlinx.coroutines.flow.firstOrNull

/**
 * 用于收集和提供小说创作所需的各类信息的辅助类
 */
class NovelInfoHelper(private val bookId: Int) {

    // 数据库仓库
    private val bookRepository = BookRepository(userDb)
    private val volumeRepository = VolumeRepository(userDb)
    private val passageRepository = PassageRepository(userDb)
    private val longTextRepository = LongTextRepository(userDb)


    /**
     * 获取书籍信息
     * @return 渲染后的书籍信息
     */
    suspend fun getNovelInfo(): String {
        // Unlike the other readers, a missing book throws instead of yielding an empty string.
        val book = bookRepository.getBookById(bookId).firstOrNull()
            ?: throw Exception("书籍未找到")

        val builder = StringBuilder()
        builder.append("书名：${book.bookName}\n")
        builder.append("简介：${book.bookDescription}\n")

        return builder.toString()
    }

    /**
     * 获取章节摘要
     * @param passageId 文章ID
     * @return 文章摘要
     */
    suspend fun getPassageSummary(passageId: Int): String {
        // A missing passage and a missing or empty summary both give "", so callers cannot tell
        // them apart.
        val passage = passageRepository.getPassageById(passageId).firstOrNull()
            ?: return ""

        // simpleContentId points at the summary text, while contentId (used below) points at the
        // full text.
        val summaryText = longTextRepository.getTextById(passage.simpleContentId).firstOrNull()
        return summaryText?.content ?: ""
    }

    /**
     * 获取文章内容
     * @param passageId 文章ID
     * @return 文章内容
     */
    suspend fun getPassageContent(passageId: Int): String {
        val passage = passageRepository.getPassageById(passageId).firstOrNull()
            ?: return ""
        val contentText = longTextRepository.getTextById(passage.contentId).firstOrNull()
        return contentText?.content ?: ""
    }

    /**
     * 设置章节摘要
     * @param passageId 文章ID
     * @param summary 新的摘要内容
     */
    suspend fun setPassageSummary(passageId: Int, summary: String) {
        val passage = passageRepository.getPassageById(passageId).firstOrNull()
            ?: return

        // 尝试获取现有的摘要文本
        var summaryText = longTextRepository.getTextById(passage.simpleContentId).firstOrNull()

        // An existing text is rewritten in place; otherwise the passage still points at a missing
        // record, so a new one must be created and linked.
        if (summaryText != null) {
            // 如果已存在摘要文本，更新其内容
            summaryText = summaryText.copy(content = summary)
            longTextRepository.update(summaryText)
        } else {
            // 如果不存在摘要文本，创建新的摘要文本并更新章节引用
            summaryText = LongText(content = summary)
            // The insert returns a Long row id, which is narrowed to Int to fit simpleContentId.
            val textId = longTextRepository.insert(summaryText).toInt()

            // 新的摘要文本即作为简易内容，更新章节引用
            passageRepository.update(passage.copy(simpleContentId = textId))
        }
    }

    /**
     * 获取卷摘要
     * @param volumeId 卷ID
     * @return 卷摘要
     */
    suspend fun getVolumeSummary(volumeId: Int): String {
        val volume = volumeRepository.getVolumeById(volumeId).firstOrNull()
        // A missing volume and a summaryId of -1 are both treated as having no summary.
        val summaryId = volume?.summaryId ?: -1

        if (summaryId == -1) {
            return ""
        }

        val summaryText = longTextRepository.getTextById(summaryId).firstOrNull()
        return summaryText?.content ?: ""
    }

    /**
     * 设置卷摘要
     * @param volumeId 卷ID
     * @param summary 新的摘要内容
     */
    suspend fun setVolumeSummary(volumeId: Int, summary: String) {
        val volume = volumeRepository.getVolumeById(volumeId).firstOrNull()
            ?: return

        // 尝试获取现有的摘要文本
        var summaryText = longTextRepository.getTextById(volume.summaryId).firstOrNull()

        // This is the same update-or-insert pattern as setPassageSummary, with the new id stored
        // on the volume as summaryId.
        if (summaryText != null) {
            // 如果已存在摘要文本，更新其内容
            summaryText = summaryText.copy(content = summary)
            longTextRepository.update(summaryText)
        } else {
            // 如果不存在摘要文本，创建新的摘要文本并更新卷引用
            summaryText = LongText(content = summary)
            val textId = longTextRepository.insert(summaryText).toInt()
            volumeRepository.update(volume.copy(summaryId = textId))
        }
    }

    /**
     * 设置卷是否使用摘要
     * @param volumeId 卷ID
     * @param useSummary 是否使用摘要
     */
    suspend fun setVolumeUseSummary(volumeId: Int, useSummary: Boolean) {
        val volume = volumeRepository.getVolumeById(volumeId).firstOrNull()
            ?: return

        // This changes only the flag, which getPreviousChapterSummaries checks before replacing a
        // volume's passages with its summary.
        volumeRepository.update(volume.copy(summaryUse = useSummary))
    }

    /**
     * 获取指定卷之前所有章节的摘要
     * @param volumeId 当前卷ID
     * @return 前面所有章节的摘要
     */
    suspend fun getSummaryBeforeVolume(volumeId: Int): String {
        // The volume is fetched only to return "" when it does not exist.
        val volume = volumeRepository.getVolumeById(volumeId).firstOrNull()
            ?: return ""

        // 获取该卷的第一个章节作为参考点
        val firstPassage = passageRepository.getPassagesByBookIdAndVolumeId(bookId, volumeId).firstOrNull()?.firstOrNull()
            ?: return ""

        // Starting from the volume's first passage with an entirePassageCount of 0 means every
        // earlier passage comes back as a summary or is covered by its volume summary, with none
        // in full text.
        return getPreviousChapterSummaries(firstPassage.passageId, 0, bookId)
    }

    /**
     * 获取指定卷中所有章节的简介列表
     * @param volumeId 卷ID
     * @return 格式化的摘要文本
     */
    suspend fun getSummariesOfVolumePassages(volumeId: Int): String {
        val volume = volumeRepository.getVolumeById(volumeId).firstOrNull()
            ?: return ""

        // A null emission is treated as an empty volume, so only the volume heading is returned.
        val passages = passageRepository.getPassagesByBookIdAndVolumeId(bookId, volumeId).firstOrNull()
            ?: emptyList()

        val builder = StringBuilder()
        builder.append("== ${volume.name}== \n\n")

        for (passage in passages) {
            builder.append("== ${passage.title} == \n\n")
            builder.append(getPassageSummary(passage.passageId))
            builder.append("\n\n")
        }

        return builder.toString()
    }

    /**
     * 获取当前章节前的章节内容
     * 规则：
     * 1. 若某卷设置了使用摘要且摘要非空，并且不是当前章节所在的卷，则用卷摘要代替该卷的所有章节
     * 2. 当前章节之前最近的entirePassageCount章返回全文，更早的章节返回摘要
     * 3. 例如总章节数量为4，当前章节为第3章，entirePassageCount为1，
     *    则返回第1章的摘要和第2章的全文
     *
     * @param passageId 当前章节ID
     * @param entirePassageCount 返回全文的章节数量，剩下的为摘要
     * @param bookId 每部小说的ID
     * @return 前面部分章节内容，格式化好的
     */
    suspend fun getPreviousChapterSummaries(passageId: Int, entirePassageCount: Int, bookId: Int): String {
        // 获取卷列表
        val volumes = volumeRepository.getVolumeByBookId(bookId).firstOrNull() ?: emptyList()

        // 获取所有章节列表
        val allPassages = mutableListOf<Passage>()
        // Holds each volume's starting position in allPassages, and stays -1 for any volume whose
        // passage query emitted null.
        val volumeFirstPassageIndex = IntArray(volumes.size) { -1 }
        // Maps a volumeId to its position in volumes, so it can be used with
        // volumeFirstPassageIndex.
        val volumeIndexMap = volumes.withIndex().associateBy({ it.value.volumeId }, { it.index })

        // 特殊处理：volumeId为-1的独立章节，放在第一个
        passageRepository.getPassagesByBookIdAndVolumeId(bookId, -1).firstOrNull()?.let {orphanPassages ->
            allPassages.addAll(orphanPassages)
        }
        
        // 添加各卷中的章节
        volumes.forEachIndexed { index, volume ->
            val passages = passageRepository.getPassagesByBookIdAndVolumeId(bookId, volume.volumeId).firstOrNull()
            if (passages != null) {
                // 记录当前卷的第一个章节索引
                volumeFirstPassageIndex[index] = allPassages.size
                allPassages.addAll(passages)
            }
        }

        // Order is orphan passages (volumeId -1) first, then each volume's passages in volume-list
        // order.
        var passIndex = allPassages.indexOfFirst { p-> p.passageId == passageId }
        // An unknown passageId targets the last passage. With 5 passages, passIndex becomes 4 and
        // passages 0 to 3 are emitted. If there are no passages at all, passIndex is -1 and the
        // loop never runs.
        if(passIndex < 0){
            passIndex = allPassages.size - 1
        }

        val builder = StringBuilder()
        val includedVolumes = mutableSetOf<Int>()

        for (i in allPassages.indices) {
            val passage = allPassages[i]

            // 如果该卷的摘要已经被包含，跳过该卷中的其他章节
            if (includedVolumes.contains(passage.volumeId)) {
                continue
            }

            val volume = volumeRepository.getVolumeById(passage.volumeId).firstOrNull()

            // Orphan passages map to -1 and so get no heading.
            var volumeIndex = volumeIndexMap[passage.volumeId] ?: -1

            // 如果是新卷的第一个章节,且设置了使用摘要,直接包含卷摘要
            if (volumeIndex >=0 && i == volumeFirstPassageIndex[volumeIndex]) {
                builder.append("==${volumes[volumeIndex].name}==\n\n")

                // The summary replaces the volume only when summaryUse is set, summaryId is not -1
                // and the volume is not the current passage's volume.
                if (volume != null && volume.summaryUse && volume.summaryId != -1 && volume.volumeId != allPassages[passIndex].volumeId) {
                    val summaryText = longTextRepository.getTextById(volume.summaryId).firstOrNull()
                    // A blank or missing summary text falls through to normal per-passage output.
                    if (summaryText?.content?.isNotBlank() == true) {
                        includedVolumes.add(volume.volumeId)
                        builder.append("卷摘要：")
                        builder.append(summaryText.content)
                        builder.append("\n\n\n")
                        continue
                    }
                }
            }

            if (i < passIndex) {
                // 直接获取并格式化章节内容
                try {
                    // 获取最近的全文章节范围开始索引
                    val fullTextStartIndex = passIndex - entirePassageCount

                    if (i >= fullTextStartIndex) {
                        // 全文章节
                        builder.append("${passage.title}\n\n")
                        builder.append(getPassageContent(passage.passageId))
                        builder.append("\n\n\n")
                    } else {
                        // 摘要章节
                        builder.append("${passage.title}（摘要）\n\n")
                        builder.append(getPassageSummary(passage.passageId))
                        builder.append("\n\n\n")
                    }
                } catch (e: Exception) {
                    // 记录错误并跳过该章节
                    Log.e("NovelInfoCollector", "getPreviousChapters error", e)
                }
            }else{
                // Passages are in order, so nothing at or after the current passage is included.
                break
            }
        }

        return builder.toString()
    }
}
