/*
 * Declared on AnimatedVisibilityScope, so it can only be called inside an AnimatedVisibility
 * content block. It uses no member of that scope and simply fills the available space with
 * PassageEditorScreenContent for the given view model.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

@Composable
internal fun AnimatedVisibilityScope.PassageEditorVisibleContent(viewModel: PassageEditorViewModel) {
    PassageEditorScreenContent(
        modifier = Modifier.fillMaxSize(),
        viewModel = viewModel,
    )
}
