/*
 * Builds a volume summary and puts it into the given text state.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

internal suspend fun summarizeVolumeSummary(
    viewModel: PassageEditorViewModel,
    volume: Volume,
    summaryText: MutableState<String>
) {
    // The passages still needing a summary are summarized before the volume summary is requested.
    // If any call throws, the text state keeps its old value.
    val needSummary = viewModel.getNonSummaryPassagesNeed(volume)
    viewModel.summaryPassagesSuspend(needSummary)
    val summary = viewModel.summaryVolumeSuspend(volume)
    summaryText.value = summary
}
