/*
 * Renders one volume row plus up to three dialogs: rename, summary, and delete confirmation. Each
 * dialog is driven by a local boolean flag. A menu item sets its flag and closes the menu, and the
 * dialog clears the flag when it is dismissed or confirmed. All changes go through the view model,
 * and rename and summary generation run in the item's coroutine scope.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.ui.widget.CardDialog
import com.zenlerel.swordholder.ui.widget.EnsureDialog
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.launch

/**
 * A volume header in the drawer list: a tap folds or unfolds its passages. With drag sort on it
 * shows a drag handle, otherwise a menu to rename it, view and make its summary, or delete it
 * with its passages.
 */
@Composable
internal fun VolumeListItemWidget(
    volume: Volume,
    expand: Boolean,
    expandChange: (Boolean) -> Unit,
    dragReorder: Boolean,
    viewModel: PassageEditorViewModel,
) {
    // The scope belongs to this item's composition, so jobs it launches outlive a closed dialog
    // but are cancelled when the row leaves composition.
    val scope = rememberCoroutineScope()
    // These flags use remember, not rememberSaveable, so an open menu or dialog is not kept across
    // activity recreation.
    var menuExpanded by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    var summaryOpen by remember { mutableStateOf(false) }
    var ensureRemove by remember { mutableStateOf(false) }

    // Tapping is turned off while drag sorting, so a tap never folds the volume during a reorder.
    // The 48dp minimum keeps the row a usable touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = !dragReorder) { expandChange(!expand) }
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative arrow; down means unfolded.
        Icon(
            if (expand) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
        )
        // Long volume names are cut to one line with an ellipsis, and the weight pushes the
        // trailing icons to the end.
        Text(
            text = volume.name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
        // In sort mode the handle is only an icon with no click handler, and the menu is not
        // offered.
        if (dragReorder) {
            Icon(Icons.Default.DragHandle, contentDescription = null, modifier = Modifier.padding(12.dp))
        } else {
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(text = { Text("重命名") }, onClick = { menuExpanded = false; renameOpen = true })
                    DropdownMenuItem(text = { Text("卷摘要") }, onClick = { menuExpanded = false; summaryOpen = true })
                    DropdownMenuItem(text = { Text("删除") }, onClick = { menuExpanded = false; ensureRemove = true })
                }
            }
        }
    }

    // The name state lives inside this branch, so it is dropped when the dialog closes and each
    // reopening starts again from volume.name.
    if (renameOpen) {
        var name by remember { mutableStateOf(volume.name) }
        CardDialog(onDismissRequest = { renameOpen = false }) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("重命名", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { renameOpen = false }) { Text("取消") }
                    // Names that are blank or only whitespace cannot be confirmed. The name is
                    // copied before the flag is cleared, and the update runs in the item's scope,
                    // so closing the dialog does not cancel it.
                    TextButton(
                        enabled = name.isNotBlank(),
                        onClick = {
                            val newName = name
                            renameOpen = false
                            scope.launch { viewModel.updateVolumeNameSuspend(volume.volumeId, newName) }
                        },
                    ) { Text("确定") }
                }
            }
        }
    }

    if (summaryOpen) {
        // A new flow is fetched only when summaryId changes. Until its first emission the field
        // shows an empty string.
        val summary by remember(volume.summaryId) { viewModel.getSummarizedText(volume) }.collectAsStateWithLifecycle("")
        // Keyed on summary, so each new value from the flow replaces whatever has been typed but
        // not yet saved.
        val summaryText = remember(summary) { mutableStateOf(summary) }
        CardDialog(onDismissRequest = { summaryOpen = false }) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("${volume.name} 摘要", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = summaryText.value,
                    onValueChange = { summaryText.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 300.dp),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box shows volume.summaryUse as passed in, so it changes only when a new
                    // volume arrives. The setting is written at once, not on save.
                    Checkbox(checked = volume.summaryUse, onCheckedChange = { viewModel.setVolumeUseSummary(volume, it) })
                    Text("使用本卷摘要")
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Passages still lacking a summary are summarized first, then the volume.
                    TextButton(onClick = { scope.launch { summarizeVolumeSummary(viewModel, volume, summaryText) } }) {
                        Text("生成摘要")
                    }
                    TextButton(onClick = { summaryOpen = false }) { Text("取消") }
                    // Save writes the field's current text and closes the dialog. Cancel closes it
                    // and discards the edits.
                    TextButton(onClick = {
                        viewModel.saveSummarizedText(volume, summaryText.value)
                        summaryOpen = false
                    }) { Text("保存") }
                }
            }
        }
    }

    // The flag is cleared on either answer. Only a confirmed answer removes the volume.
    if (ensureRemove) {
        EnsureDialog("确定删除《${volume.name}》及其中的章节吗？") { ensure ->
            ensureRemove = false
            if (ensure) viewModel.removeVolume(volume.volumeId)
        }
    }
}
