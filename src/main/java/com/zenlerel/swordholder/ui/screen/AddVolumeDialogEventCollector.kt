/*
 * Sets the Compose flag that shows the add-volume dialog to true when a ShowAddVolumeDialog event
 * arrives, and ignores every other passage-editor event.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class AddVolumeDialogEventCollector(
    private val showAddVolumeDialog: MutableState<Boolean>
) : FlowCollector<PassageEditorViewModel.UiEvent> {
    override suspend fun emit(event: PassageEditorViewModel.UiEvent) {
        when (event) {
            is PassageEditorViewModel.UiEvent.ShowAddVolumeDialog -> {
                // The flag is only ever set to true here, so closing the dialog is up to whoever
                // owns the state.
                showAddVolumeDialog.value = true
            }

            else -> Unit
        }
    }
}
