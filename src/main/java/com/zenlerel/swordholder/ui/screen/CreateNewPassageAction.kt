/*
 * Creates a new passage through the view model, titled with the default passage title string
 * resource resolved from the given context.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context

import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

internal suspend fun createNewPassageAction(
    viewModel: PassageEditorViewModel,
    context: Context
) {
    viewModel.createNewPassage(
        context.getString(R.string.default_passage_title)
    )
}
