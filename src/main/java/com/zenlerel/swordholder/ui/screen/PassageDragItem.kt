/*
 * Renders one passage row as a composable lambda object that takes a BoxScope and a dragging flag:
 * the shared passage list item, then a full-strength divider.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.CoroutineScope

internal class PassageDragItem(
    private val scope: CoroutineScope,
    private val viewModel: PassageEditorViewModel,
    private val passage: Passage,
    private val dragReorder: Boolean
    ) : @Composable (BoxScope, Boolean) -> Unit {

    /**
     * Both boxScope and isDragging go unused, so the output is the same whether or not the row is
     * being dragged.
     */
    @Composable
    override fun invoke(boxScope: BoxScope, isDragging: Boolean) {
        PassageListItemWidget(scope, viewModel, passage, dragReorder)
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

}
