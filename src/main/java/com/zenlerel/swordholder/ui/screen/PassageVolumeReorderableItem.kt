/*
 * Renders one volume header row inside a reorderable lazy list, keyed by "v_" plus the volume id
 * so that it can be dragged. Expansion lives in the shared expandStates map, and this row writes
 * to it through a remembered callback.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

internal class PassageVolumeReorderableItem(
    private val reorderableState: ReorderableLazyListState,
    private val volume: Volume,
    private val expand: Boolean,
    private val expandStates: SnapshotStateMap<Int, Boolean>,
    private val volumeId: Int,
    private val dragReorder: Boolean,
    private val viewModel: PassageEditorViewModel
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        org.burnoutcrew.reorderable.ReorderableItem(reorderableState, "v_${volume.volumeId}") { isDragging ->

            val expandChange: (Boolean) -> Unit = remember(expandStates, volumeId) {
                { value: Boolean ->
                    expandStates[volumeId] = value
                }
            }
            // expand is supplied by the caller, while toggling writes expandStates[volumeId],
            // using the volumeId parameter rather than volume.volumeId.
            VolumeListItemWidget(volume, expand, expandChange, dragReorder, viewModel)

            // The isDragging flag from ReorderableItem is unused, so the row and its divider look
            // the same during a drag.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

}
