package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.burnoutcrew.reorderable.ItemPosition
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable

/**
 * The drawer's list: passages without a volume first, then each volume (folding its passages
 * away when collapsed), then an entry for a new passage. With dragReorder on, a long press drags
 * an item: passages swap or move into another volume, volumes swap.
 */
@Composable
internal fun PassageTitleList(
    passages: List<Passage>,
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    volumes: List<Volume>,
    dragReorder: Boolean,
    drawerState: DrawerState,
) {
    val context = LocalContext.current
    val expandStates = remember { mutableStateMapOf<Int, Boolean>() }
    // The list state keeps its first lambdas, so they read the latest lists through these.
    val currentPassages by rememberUpdatedState(passages)
    val currentVolumes by rememberUpdatedState(volumes)
    val reorderableState = rememberReorderableLazyListState(
        onMove = { from, to -> movePassageListItem(viewModel, currentPassages, currentVolumes, from, to) },
        canDragOver = { draggedOver, dragging ->
            val overKey = draggedOver.key as? String ?: ""
            // Volumes only trade places with volumes; passages go over passages and volumes.
            if ((dragging.key as? String ?: "").startsWith("v_")) overKey.startsWith("v_")
            else overKey.startsWith("p_") || overKey.startsWith("v_")
        },
    )
    val nonVolumePassages = passages.filter { it.volumeId == -1 }

    // Opening the drawer brings the current passage into view.
    LaunchedEffect(drawerState.isOpen) {
        if (drawerState.isOpen) {
            val index = viewModel.computeCurrentPassageIndexInList()
            val offset = if (viewModel.currentPassage.value?.volumeId == -1) 0 else nonVolumePassages.size
            // The index counts every passage of the volumes above, but collapsed ones show none.
            val volumeId = viewModel.currentPassage.value?.volumeId ?: -1
            val hidden = if (volumeId == -1) 0 else currentVolumes.takeWhile { it.volumeId != volumeId }
                .filter { expandStates[it.volumeId] == false }.sumOf { v -> currentPassages.count { it.volumeId == v.volumeId } }
            if (index >= 0) reorderableState.listState.scrollToItem(index + offset - hidden)
        }
    }

    LazyColumn(
        state = reorderableState.listState,
        modifier = Modifier
            .fillMaxSize()
            .reorderable(reorderableState)
            .then(if (dragReorder) Modifier.detectReorderAfterLongPress(reorderableState) else Modifier),
    ) {
        passageTitleItems(nonVolumePassages, reorderableState, scope, viewModel, dragReorder)
        volumes.forEach { volume ->
            val expand = expandStates[volume.volumeId] ?: true
            item(key = "v_${volume.volumeId}") {
                PassageVolumeReorderableItem(reorderableState, volume, expand, expandStates, volume.volumeId, dragReorder, viewModel)(this)
            }
            if (expand) {
                passageTitleItems(passages.filter { it.volumeId == volume.volumeId }, reorderableState, scope, viewModel, dragReorder)
            }
        }
        item(key = "new_passage") {
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { scope.launch { createNewPassageAction(viewModel, context) } },
            ) {
                Text("+ " + stringResource(R.string.default_passage_title))
            }
        }
    }
}

private fun LazyListScope.passageTitleItems(
    items: List<Passage>,
    reorderableState: ReorderableLazyListState,
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    dragReorder: Boolean,
) {
    items(
        count = items.size,
        key = PassageTitleItemsKey({ "p_${it.passageId}" }, items),
        contentType = PassageTitleItemsContentType(PassageTitleItemsDefaultContentType, items),
    ) { index ->
        if (dragReorder) {
            PassageTitleItemsEntry(items, reorderableState, scope, viewModel, dragReorder)(this, index)
        } else {
            PassageTitleItemsEntryWithEdit(items, reorderableState, scope, viewModel, dragReorder)(this, index)
        }
    }
}

/**
 * Keys are "p_<passageId>" and "v_<volumeId>". A passage dropped on the header of the volume
 * below goes to the top of that volume; dropped on its own volume's header it goes to the end of
 * the volume above (or among the passages without a volume).
 */
private fun movePassageListItem(
    viewModel: PassageEditorViewModel,
    passages: List<Passage>,
    volumes: List<Volume>,
    from: ItemPosition,
    to: ItemPosition,
) {
    val fromKey = from.key as? String ?: return
    val toKey = to.key as? String ?: return
    val fromId = fromKey.substring(2).toIntOrNull() ?: return
    val toId = toKey.substring(2).toIntOrNull() ?: return
    when {
        fromKey.startsWith("v_") && toKey.startsWith("v_") -> viewModel.swapVolumeOrder(fromId, toId)
        fromKey.startsWith("p_") && toKey.startsWith("p_") -> viewModel.passageListItemSwap(fromId, toId)
        fromKey.startsWith("p_") && toKey.startsWith("v_") -> {
            val passage = passages.find { it.passageId == fromId } ?: return
            if (passage.volumeId == toId) {
                val volumeIndex = volumes.indexOfFirst { it.volumeId == toId }
                val targetVolumeId = if (volumeIndex > 0) volumes[volumeIndex - 1].volumeId else -1
                viewModel.movePassageToAnotherVolume(fromId, targetVolumeId, false)
            } else {
                viewModel.movePassageToAnotherVolume(fromId, toId, to.index > from.index)
            }
        }
    }
}
