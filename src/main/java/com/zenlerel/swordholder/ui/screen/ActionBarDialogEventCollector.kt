/*
 * Routes passage-editor UI events to the screen. A ShowActionBarDialog event raises the Compose
 * flag that shows the action bar dialog, and an Exit event finishes the host activity. All other
 * events are ignored.
 */
package com.zenlerel.swordholder.ui.screen

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ActionBarDialogEventCollector(
    private val context: Context,
    private val showActionBarDialog: MutableState<Boolean>
) : FlowCollector<PassageEditorViewModel.UiEvent> {
    override suspend fun emit(event: PassageEditorViewModel.UiEvent) {
        when (event) {
            is PassageEditorViewModel.UiEvent.ShowActionBarDialog -> {
                showActionBarDialog.value = true
            }

            // The as? cast makes Exit do nothing when the given context is not an Activity.
            PassageEditorViewModel.UiEvent.Exit -> {
                (context as? Activity)?.finish()
            }

            else -> Unit
        }
    }
}
