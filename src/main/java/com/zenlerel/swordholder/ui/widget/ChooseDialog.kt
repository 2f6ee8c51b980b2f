/*
 * Shows a dialog with a title and one full-width button for each choice, built on CardDialog.
 * Tapping a button reports the choice's position and value through onChoice. The dialog does not
 * close itself, so the caller must stop showing it from onChoice or onDismiss.
 */
package com.zenlerel.swordholder.ui.widget

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Composable
fun <T> ChooseDialog(
    title: String,
    choices: List<T>,
    onChoice: (index: Int, choice: T) -> Unit,
    onDismiss: () -> Unit,
) {
    CardDialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()) {
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
            // The index is the choice's position in the list, so for choices [a, b, c] tapping b
            // calls onChoice(1, b); an empty list shows only the title.
            choices.forEachIndexed { i, choice ->
                TextButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.7f)
                    ),
                    onClick = {
                        onChoice(i, choice)
                    },
                ) {
                    // Each label comes from the choice's toString, so equal values give identical
                    // buttons that only the index tells apart.
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = "$choice",
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                }
            }
        }
    }
}

@Preview
@Composable
fun ChooseDialogPreview() {
    // Both handlers do nothing, so the preview stays open and ignores taps.
    val list = listOf("选项1", "选项2", "选项3")
    ChooseDialog("请选择", list, { i: Int, s: String -> }, {})
}
