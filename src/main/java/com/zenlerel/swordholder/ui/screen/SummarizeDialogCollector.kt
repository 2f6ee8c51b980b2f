/*
 * Opens the summarize dialog by setting a shared flag when a ShowSummarizeDialog event arrives.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class SummarizeDialogCollector(
    private val showSummarizeDialog: MutableState<Boolean>
) : FlowCollector<PassageEditorViewModel.UiEvent> {
    override suspend fun emit(value: PassageEditorViewModel.UiEvent) {
        // Only ever sets the flag to true; closing the dialog has to reset it somewhere else.
        if (value is PassageEditorViewModel.UiEvent.ShowSummarizeDialog) showSummarizeDialog.value = true
    }
}
