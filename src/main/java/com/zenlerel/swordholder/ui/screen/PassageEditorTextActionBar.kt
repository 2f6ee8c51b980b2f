/*
 * Draws a horizontally scrolling strip of icon buttons for the passage editor, one column per text
 * action in textActions. A button is enabled only when passageEditable is true and the action's
 * own check accepts the current textValue. Clicking a button hands its action to
 * viewModel.applyTextAction. Every input is a State read during composition, so a change to the
 * list, the editable flag or the text recomposes the bar. The view model's showActionBarText flow
 * decides whether a small label appears under each icon.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenlerel.swordholder.model.textaction.TextAction
import com.zenlerel.swordholder.viewmodel.passage_editor.PassageEditorViewModel

@Composable
fun AnimatedVisibilityScope.PassageEditorTextActionBar(
    textActionScrollState: ScrollState,
    textActions: State<List<TextAction>>,
    passageEditable: State<Boolean>,
    textValue: State<TextFieldValue>,
    viewModel: PassageEditorViewModel,
) {
    // The scroll position lives in the caller's textActionScrollState, so the strip keeps its
    // offset across recompositions and the caller can read or move it.
    Row(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .padding(0.dp)
            .horizontalScroll(textActionScrollState)
            .background(MaterialTheme.colorScheme.primaryContainer),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        textActions.value.forEach { action ->
            val enabled: Boolean = passageEditable.value && action.enabled(textValue.value)
            Column(
                modifier = Modifier.wrapContentHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // onClick passes only the action, and the view model decides what it does to the
                // text; a disabled IconButton does not fire the click.
                IconButton(
                    onClick = {
                        viewModel.applyTextAction(action)
                    },
                    modifier =
                        Modifier
                            .height(40.dp)
                            .width(50.dp)
                            .padding(
                                start = 10.dp,
                                top = 0.dp,
                                end = 10.dp,
                                bottom = 0.dp,
                            ),
                    enabled = enabled,
                    content = {
                        Icon(
                            imageVector = action.icon,
                            contentDescription = action.actionName,
                            tint =
                                if (enabled) {
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                } else {
                                    // A disabled icon keeps the same color at 38 percent opacity,
                                    // so it stays visible but reads as inactive.
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                        .copy(alpha = 0.38f)
                                },
                        )
                    },
                )
                // This is collected inside the loop, so every action column reads the same flow,
                // and all labels appear or disappear together.
                val showActionBarText by viewModel.showActionBarText.collectAsStateWithLifecycle()

                if (showActionBarText) {
                    Text(
                        text = action.actionName,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        fontSize = 12.sp,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
