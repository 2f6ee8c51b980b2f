/*
 * Supplies lazy-list item content that turns the entry at an index into a full-width chat bubble
 * at 90 percent opacity. All rows share one width limit and one view model.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp

import com.zenlerel.swordholder.aitool.Message
import com.zenlerel.swordholder.viewmodel.ChatScreenViewModel

data class ChatBubbleListItem(
    val items: List<Any?>,
    val maxBubbleWidth: Dp,
    val viewModel: ChatScreenViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException unless every entry in items is a Message.
        val message = items[index] as Message
        // The final flag is true only for the entry at index 0.
        ChatBubbleItem(
            message,
            maxBubbleWidth,
            Modifier.fillMaxWidth().alpha(0.9f),
            viewModel,
            index == 0,
        )
    }
}
