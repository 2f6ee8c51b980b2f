/*
 * Shows caller content in a padded, raised Material card inside a Compose dialog, passing the
 * dismiss callback through.
 */
package com.zenlerel.swordholder.ui.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun CardDialog(
    onDismissRequest: () -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    // The dialog stays shown until the caller stops composing it; onDismissRequest only reports
    // back presses and outside taps.
    Dialog(onDismissRequest) {
        Card(
            modifier = Modifier.padding(10.dp),
            elevation = CardDefaults.cardElevation(8.dp)
        ) {
            content()
        }
    }
}
