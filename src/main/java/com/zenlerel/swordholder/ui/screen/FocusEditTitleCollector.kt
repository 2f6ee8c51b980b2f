/*
 * Moves input focus to the edit-title field when the passage editor emits a FocusEditTitle event;
 * every other event is ignored.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.ui.focus.FocusRequester

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class FocusEditTitleCollector(
    private val focusRequester: FocusRequester
) : FlowCollector<PassageEditorViewModel.UiEvent> {
    override suspend fun emit(value: PassageEditorViewModel.UiEvent) {
        // The focus requester must already be attached to a composed field, or requesting focus
        // fails.
        if (value is PassageEditorViewModel.UiEvent.FocusEditTitle) {
            focusRequester.requestFocus()
        }
    }
}
