/*
 * Shows a message's deepThought text as a small caption at half the opacity of the given content
 * color. Because it is a data class implementing a composable function of AnimatedVisibilityScope,
 * instances with an equal message and color compare equal. The scope argument is accepted but
 * never used.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

import com.zenlerel.swordholder.aitool.Message

data class ChatBubbleAnimatedText(val message: Message, val contentColor: Color) :
    @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        Text(
            modifier = Modifier.wrapContentWidth(),
            text = message.deepThought,
            textAlign = if (message.isMe()) TextAlign.End else TextAlign.Start,
            color = contentColor.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
