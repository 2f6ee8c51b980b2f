package com.zenlerel.swordholder.viewmodel.passage_editor

import android.util.Log
import kotlinx.coroutines.flow.first

internal suspend fun PassageEditorViewModel.renumberVolumesAndPassages() {
    try {
        // Takes one snapshot and numbers by list order. An old 第N卷 prefix and the spaces after it
        // are stripped first, so "第三卷Foo" or "第三卷 Foo" at index 0 becomes "第1卷 Foo".
        volumes.first()
            .forEachIndexed { index, volume ->
                val newVolume = volume.copy(
                    name = """第${index + 1}卷 ${"^第[一二三四五六七八九十百千万亿兆两零\\d]+卷\\s*".toRegex().replace(volume.name, "")}""",
                )
                volumeRepository.update(newVolume)
                // Chapter numbers restart at 1 in every volume.
                passageRepository.getPassagesByBookIdAndVolumeId(bookId, volume.volumeId)
                    .first()
                    .forEachIndexed { passageIndex, passage ->
                        val newPassage = passage.copy(
                            title = """第${passageIndex + 1}章 ${"^第[一二三四五六七八九十百千万亿兆两零\\d]+[章回篇]\\s*".toRegex().replace(passage.title, "")}""",
                        )
                        passageRepository.update(newPassage)
                    }
            }
    } catch (e: Exception) {
        Log.e("PassageEditorViewModel", "autoChangeVolumePassageName: ", e)
        // Rethrown after logging so the caller still sees the failure.
        throw e
    }
}
