/*
 * Draws one row of the passage title list in its edit form. The row is looked up by index and
 * wrapped in a drag-reorderable item, keyed the same way as the handle form.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

import kotlinx.coroutines.CoroutineScope

import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

internal class PassageTitleItemsEntryWithEdit(
    private val items: List<Passage>,
    private val reorderableState: ReorderableLazyListState,
    private val scope: CoroutineScope,
    private val viewModel: PassageEditorViewModel,
    private val dragReorder: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // The coroutine scope field is qualified because the parameter scope, the lazy item scope,
        // hides it; passage id 7 gives the key "p_7".
        org.burnoutcrew.reorderable.ReorderableItem(reorderableState, key = "p_${p.passageId}") { _ ->
            PassageTitleEditContent(
                scope = this@PassageTitleItemsEntryWithEdit.scope,
                viewModel = viewModel,
                passage = p,
                dragReorder = dragReorder
            )
        }
    }
}
