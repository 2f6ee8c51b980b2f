/*
 * Works like the continuation helper but uses a polishing title. The AI result for one prompt
 * becomes the confirmation dialog's text, and the dialog's open flag is set.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

import com.zenlerel.swordholder.model.textaction.AiAction
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

internal suspend fun runPolishAction(
    viewModel: PassageEditorViewModel,
    action: AiAction,
    prompt: String,
    ensureTitle: MutableState<String>,
    ensureText: MutableState<String>,
    ensureDialogOpen: MutableState<Boolean>
) {
    val result = viewModel.runAiActionSuspend(action, arrayOf(prompt))
    // When the result is blank nothing changes, so an empty reply never opens the dialog.
    if (result.isNotBlank()) {
        ensureTitle.value = "请确认润色的内容"
        ensureText.value = result
        ensureDialogOpen.value = true
    }
}
