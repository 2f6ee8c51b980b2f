/*
 * Wraps the passage editor's top title bar as a composable lambda for an AnimatedVisibility
 * content slot.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

internal class PassageEditorTopBarContent(
    private val viewModel: PassageEditorViewModel,
    private val passage: State<Passage?>,
    private val passageEditable: State<Boolean>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Both State values are read here, during composition, so a change to either one
        // recomposes the title bar.
        TopTitleBar(viewModel, passage.value, passageEditable.value)
    }

}
