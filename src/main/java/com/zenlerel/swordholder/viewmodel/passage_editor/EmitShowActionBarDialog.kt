/*
 * Emits a single UI event asking the screen to show the action bar dialog.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel.UiEvent

internal suspend fun PassageEditorViewModel.emitShowActionBarDialog() {
    _uiEvent.emit(UiEvent.ShowActionBarDialog)
}
