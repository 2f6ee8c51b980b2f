package com.zenlerel.swordholder.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.text.input.TextFieldValue
import com.zenlerel.swordholder.tools.passageFormat
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.flow.first

/**
 * 粘贴导入: the clipboard text becomes the formatted body of a new passage, which is opened with
 * its title focused. An empty clipboard imports nothing.
 */
internal suspend fun pasteToImport(viewModel: PassageEditorViewModel, context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboard.primaryClip
    val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(context).toString() else ""
    if (text.isBlank()) return
    val oldPassageId = viewModel.currentPassage.value?.passageId
    createNewPassageAction(viewModel, context)
    // The text goes in only once the editor has switched to the new passage.
    viewModel.currentPassage.first { it != null && it.passageId != oldPassageId }
    viewModel.passageSwitching.first { !it }
    viewModel.updateTextValue(TextFieldValue(text.passageFormat()))
}
