/*
 * Emits two UI events in order: focus the title field, then close the passage list dialog.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel.UiEvent

internal suspend fun PassageEditorViewModel.emitNewPassageEvents() {
    _uiEvent.emit(UiEvent.FocusEditTitle)
    _uiEvent.emit(UiEvent.ClosePassageListDialog)
}
