/*
 * Switches the editor to the given passage by its id, then hides the passage list.
 */
package com.zenlerel.swordholder.ui.screen

import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

internal suspend fun selectPassage(viewModel: PassageEditorViewModel, passage: Passage) {
    viewModel.changePassage(passage.passageId)
    viewModel.changePassageListShown(false)
}
