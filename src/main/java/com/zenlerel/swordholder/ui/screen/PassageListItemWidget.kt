package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.ui.widget.EnsureDialog
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One passage in the drawer list: a tap opens it (the open one is highlighted). With drag sort
 * on it shows a drag handle, otherwise a menu to delete it after confirming.
 */
@Composable
internal fun PassageListItemWidget(
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    passage: Passage,
    dragReorder: Boolean,
) {
    val currentPassage by viewModel.currentPassage.collectAsStateWithLifecycle()
    val selected = currentPassage?.passageId == passage.passageId
    var menuExpanded by remember { mutableStateOf(false) }
    var ensureRemove by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(enabled = !dragReorder) { scope.launch { selectPassage(viewModel, passage) } }
            .padding(start = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = passage.title,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "${passage.charCount}字",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (dragReorder) {
            Icon(Icons.Default.DragHandle, contentDescription = null, modifier = Modifier.padding(12.dp))
        } else {
            Box {
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = {
                            menuExpanded = false
                            ensureRemove = true
                        },
                    )
                }
            }
        }
    }

    if (ensureRemove) {
        EnsureDialog("确定删除《${passage.title}》吗？") { ensure ->
            ensureRemove = false
            if (ensure) viewModel.removePassage(passage.passageId)
        }
    }
}
