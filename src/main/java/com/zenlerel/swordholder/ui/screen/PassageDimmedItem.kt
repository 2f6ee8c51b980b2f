/*
 * Renders one passage row as a composable lambda object: the shared passage list item, followed by
 * a faint divider in the onSurfaceVariant color.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.CoroutineScope

internal class PassageDimmedItem(
    private val scope: CoroutineScope,
    private val viewModel: PassageEditorViewModel,
    private val passage: Passage,
    private val dragReorder: Boolean
    ) : @Composable (BoxScope, Boolean) -> Unit {

    @Composable
    override fun invoke(boxScope: BoxScope, isDragging: Boolean) {
        PassageListItemWidget(scope, viewModel, passage, dragReorder)
        // The divider is drawn at 0.3 alpha, unlike the full-strength divider in PassageDragItem;
        // boxScope and isDragging are both ignored.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
        )
    }

}
