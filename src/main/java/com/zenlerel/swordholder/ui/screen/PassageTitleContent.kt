package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * A passage row while drag sort is on: the row with its drag handle and a full divider.
 */
@Composable
internal fun BoxScope.PassageTitleHandleContent(
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    passage: Passage,
    dragReorder: Boolean,
) {
    PassageDragItem(scope, viewModel, passage, dragReorder)(this, false)
}

/**
 * A passage row while drag sort is off: the row with its edit menu and a faded divider.
 */
@Composable
internal fun BoxScope.PassageTitleEditContent(
    scope: CoroutineScope,
    viewModel: PassageEditorViewModel,
    passage: Passage,
    dragReorder: Boolean,
) {
    PassageDimmedItem(scope, viewModel, passage, dragReorder)(this, false)
}
