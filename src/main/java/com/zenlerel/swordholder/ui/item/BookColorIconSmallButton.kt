package com.zenlerel.swordholder.ui.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A small round icon button drawn in the colors of colorModel.
 */
@Composable
fun BookColorIconSmallButton(
    modifier: Modifier = Modifier,
    colorModel: BookColorModel,
    onClick: () -> Unit = {},
) {
    IconButton(onClick = onClick, modifier = modifier.size(30.dp)) {
        Icon(
            imageVector = Icons.Filled.Book,
            contentDescription = null,
            modifier = Modifier
                .background(colorModel.BackColor, CircleShape)
                .padding(4.dp),
            tint = colorModel.ForeColor
        )
    }
}
