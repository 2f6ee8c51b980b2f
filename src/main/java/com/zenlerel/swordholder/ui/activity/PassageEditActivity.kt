/*
 * Hosts the passage editor. It builds a PassageEditorViewModel through IntentViewModelFactory,
 * giving the factory the intent that launched this activity, and hands the view model to
 * PassageEditorScreen.
 */
package com.zenlerel.swordholder.ui.activity

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenlerel.swordholder.ui.screen.PassageEditorScreen
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

class PassageEditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

    }

    @Composable
    override fun ActivityContentScreen(modifier: Modifier) {

        val factory =
            com.zenlerel.swordholder.viewmodel.IntentViewModelFactory(this.intent)
        // viewModel() returns the instance already stored for this activity on recomposition or
        // configuration change, so the factory only runs when none exists yet.
        val passageEditorViewModel: PassageEditorViewModel =
            androidx.lifecycle.viewmodel.compose.viewModel(
                factory = factory
            )

        PassageEditorScreen(
            modifier = modifier,
            passageEditorViewModel = passageEditorViewModel
        )
    }
}
