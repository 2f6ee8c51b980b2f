/*
 * Opens the AI dialog by setting its Compose flag to true when an OpenAiDialog event arrives. All
 * other passage-editor events pass through unchanged.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class AiDialogEventCollector(
    private val openAiDialog: MutableState<Boolean>
) : FlowCollector<PassageEditorViewModel.UiEvent> {
    override suspend fun emit(event: PassageEditorViewModel.UiEvent) {
        when (event) {
            is PassageEditorViewModel.UiEvent.OpenAiDialog -> {
                // Nothing here sets the flag back to false, so the dialog's owner must close it.
                openAiDialog.value = true
            }

            else -> Unit
        }
    }
}
