/*
 * Draws one row of the passage title list in its handle form. The row is looked up by index in the
 * list given at construction and wrapped in a drag-reorderable item. The index must lie inside
 * that list, or the lookup throws.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.CoroutineScope

import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

internal class PassageTitleItemsEntry(
    private val items: List<Passage>,
    private val reorderableState: ReorderableLazyListState,
    private val scope: CoroutineScope,
    private val viewModel: PassageEditorViewModel,
    private val dragReorder: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // The key is built from the passage id, for example id 7 gives "p_7", so two passages
        // sharing an id would collide. Inside this function the parameter named scope hides the
        // coroutine scope field, so the field has to be qualified.
        org.burnoutcrew.reorderable.ReorderableItem(reorderableState, key = "p_${p.passageId}") { _ ->
            PassageTitleHandleContent(
                scope = this@PassageTitleItemsEntry.scope,
                viewModel = viewModel,
                passage = p,
                dragReorder = dragReorder
            )
        }
    }
}
