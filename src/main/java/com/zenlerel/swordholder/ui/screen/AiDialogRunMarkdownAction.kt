/*
 * Runs an AI action on a single prompt, stores the result as Markdown content, and then raises the
 * flag that opens the Markdown dialog.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.model.textaction.AiAction
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

internal suspend fun runMarkdownAction(
    viewModel: PassageEditorViewModel,
    action: AiAction,
    prompt: String,
    markdownContent: MutableState<String>,
    markDownDialogOpen: MutableState<Boolean>
) {
    val result = viewModel.runAiActionSuspend(action, arrayOf(prompt))
    // Blank results are dropped, which keeps the dialog closed and leaves the previous content in
    // place.
    if (result.isNotBlank()) {
        markdownContent.value = result
        markDownDialogOpen.value = true
    }
}
