/*
 * Draws the editor's top bar and links title focus to events from the view model. The title field
 * shows editPassageTitle and sends each edit to updatePassageTitle. A coroutine keyed to the view
 * model collects uiEvent, waits until the latest passageEditable is true, and then hands the event
 * to a FocusEditTitleCollector built around the field's FocusRequester.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.flow.first

/**
 * The editor's title bar: opens the passage list, edits the passage title (focused when a new
 * passage is made), copies the whole passage and opens its summary.
 */
@Composable
fun TopTitleBar(viewModel: PassageEditorViewModel, passage: Passage?, passageEditable: Boolean) {
    val title by viewModel.editPassageTitle.collectAsStateWithLifecycle()
    // Remembered so the same requester that is attached to the title field is the one handed to
    // the collector.
    val focusRequester = remember { FocusRequester() }
    // Lets the long-running effect read the newest passageEditable without restarting, and
    // snapshotFlow can then observe its changes.
    val editable by rememberUpdatedState(passageEditable)
    // Restarts only when the view model instance changes, so collection lasts as long as the bar
    // stays in composition.
    LaunchedEffect(viewModel) {
        val focusEditTitle = FocusEditTitleCollector(focusRequester)
        // Events are handled one at a time, so an event waiting for the field to become editable
        // holds back the ones after it.
        viewModel.uiEvent.collect { event ->
            // A new passage's title takes focus once its switch has enabled the field again.
            snapshotFlow { editable }.first { it }
            focusEditTitle.emit(event)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { viewModel.changePassageListShown(true) }) {
            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "目录")
        }
        // While passageEditable is false the field is disabled, and the effect above holds focus
        // events until it turns true.
        BasicTextField(
            value = title,
            onValueChange = { viewModel.updatePassageTitle(it) },
            enabled = passageEditable,
            singleLine = true,
            textStyle = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester),
        )
        // Copy and summary stay disabled while no passage is loaded (null).
        IconButton(onClick = { viewModel.copyPassage() }, enabled = passage != null) {
            Icon(Icons.Default.ContentCopy, contentDescription = "复制全文")
        }
        IconButton(onClick = { viewModel.showSummarizeDialog() }, enabled = passage != null) {
            Icon(Icons.Default.Summarize, contentDescription = "摘要")
        }
    }
}
