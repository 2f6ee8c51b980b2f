/*
 * Shows a confirmation dialog: scrollable message text sits above a row with a confirm and a
 * cancel button, and the choice reaches the caller only as a Boolean through onEnsureOrCancel
 * (true for the first button, false for the second).
 */
package com.zenlerel.swordholder.ui.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun EnsureDialog(text: String, onEnsureOrCancel: (Boolean) -> Unit = {}) {
    // The dismiss handler is empty, so a dismiss request sends nothing through onEnsureOrCancel.
    CardDialog(onDismissRequest = {
    }) {
        Column(
            modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A long text (an AI result) scrolls, so the buttons stay on screen.
            Text(text, modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { onEnsureOrCancel(true) }) {
                    Text(text = "确定")
                }
                // This weighted empty box takes the spare width, pushing the confirm button to the
                // left edge and the cancel button to the right.
                Box(modifier = Modifier.weight(1f))
                TextButton(onClick = { onEnsureOrCancel(false) }) {
                    Text(text = "取消")
                }
            }
        }
    }
}


@Preview(showBackground = true)
@Composable
fun EnsureDialogPreview() {
    EnsureDialog("确定删除吗？")
}
