/*
 * Draws the arrow that shows whether a message's deep thought is expanded. It reads the shared
 * MutableState during composition, so toggling that state elsewhere recomposes the icon with the
 * other arrow. It fills whatever size its caller gives it and takes the supplied tint.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

data class ChatBubbleExpandIcon(val contentColor: Color, val expandDeepThought: MutableState<Boolean>) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A null description leaves the icon unannounced by accessibility services, treating it as
        // decorative.
        Icon(
            contentDescription = null,
            imageVector = when {
                // When expanded it shows a downward chevron. When collapsed it shows a right arrow
                // that mirrors in right-to-left layouts.
                expandDeepThought.value -> {
                    Icons.Default.ExpandMore
                }

                else -> {
                    Icons.AutoMirrored.Filled.KeyboardArrowRight
                }
            },
            modifier = Modifier.fillMaxSize(),
            tint = contentColor,
        )
    }
}
