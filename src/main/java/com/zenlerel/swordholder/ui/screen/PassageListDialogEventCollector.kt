/*
 * Opens or closes the passage list drawer in response to passage-editor events and ignores all
 * others. Each drawer change runs in a new coroutine on the given scope, so emit returns without
 * waiting for the drawer to finish.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.material3.DrawerState

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PassageListDialogEventCollector(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : FlowCollector<PassageEditorViewModel.UiEvent> {
    override suspend fun emit(event: PassageEditorViewModel.UiEvent) {
        when (event) {
            is PassageEditorViewModel.UiEvent.ShowPassageListDialog -> {
                // The change is launched rather than called directly because DrawerState.open
                // suspends until the drawer finishes moving.
                scope.launch { drawerState.open() }
            }

            is PassageEditorViewModel.UiEvent.ClosePassageListDialog -> {
                // Close is launched for the same reason as open.
                scope.launch { drawerState.close() }
            }

            else -> Unit
        }
    }
}
