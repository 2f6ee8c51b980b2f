/*
 * Renders a chat screen in Compose: a title bar with a new-conversation button, a message list
 * drawn over a cropped background image with a gradient fade, and an input row with a send button.
 * ChatScreen reads the messages and the receiving flag from ChatScreenViewModel and passes them to
 * ChatBubbleList, which caps bubble width at 80% of the window and lays messages out from the
 * bottom. ChatBubbleItem colours and aligns each bubble by role, shows an optional collapsible
 * deep-thought section, and renders the reply as Markdown. While the view model reports receiving
 * or deep thinking, the bubble flagged isLast pulses, and the same alpha value sets how many dots
 * trail its label. Sending and resetting are disabled while a reply is being received.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.aitool.Message
import com.zenlerel.swordholder.viewmodel.ChatScreenViewModel
import dev.jeziellago.compose.markdowntext.MarkdownText
import kotlin.math.roundToInt

@Composable
fun ChatBubbleList(
    messages: List<Message>,
    modifier: Modifier = Modifier,
    viewModel: ChatScreenViewModel,
) {
    // containerSize is in pixels, so this value is a raw pixel width that still needs converting
    // with the current density.
    val containerWidth = LocalWindowInfo.current.containerSize.width
    // Takes 80% of the pixel width and converts it to dp. For example, 1080 px at density 2.625
    // gives 864 px, which is about 329 dp.
    val maxBubbleWidth = with(LocalDensity.current) { (containerWidth * 0.8f).toDp() }

    // Newest message first, laid out from the bottom
    LazyColumn(
        modifier = modifier,
        reverseLayout = true,
    ) {
        // The list is reversed and laid out from the bottom, so index 0 is the newest message and
        // sits at the bottom. isLast marks exactly that item. asReversed returns a view, so no
        // copy of the list is made on each recomposition. Each item fills the width, so a bubble
        // can sit at either end.
        val reversedMessages = messages.asReversed()
        items(reversedMessages.size, contentType = ChatBubbleListContentType(reversedMessages)) { index ->
            ChatBubbleListItem(reversedMessages, maxBubbleWidth, viewModel)(this, index)
        }
    }
}

/**
 * Draws one message bubble. The outer Box takes whatever width the caller gives it and pushes the
 * bubble to one side. isLast defaults to false, so a bubble only blinks or shows the waiting
 * placeholder when the caller sets it.
 */
@Composable
fun ChatBubbleItem(
    message: Message,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
    viewModel: ChatScreenViewModel,
    isLast: Boolean = false,
) {
    // A user message sits at the end edge in the primary colour. Every other role, including
    // assistant, sits at the start edge in surfaceVariant, and the text colours below follow the
    // same split.
    val alignment = if (message.isMe()) Alignment.CenterEnd else Alignment.CenterStart
    val bubbleColor = if (message.isMe()) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val textColor = if (message.isMe()) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Box(modifier = modifier, contentAlignment = alignment) {
        // The max width includes the 16 dp horizontal padding on each side, so the coloured bubble
        // itself is at most maxWidth minus 32 dp. For example, 329 dp leaves 297 dp.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // The order of the modifiers matters. clip comes before background so the colour is
            // cut to the rounded shape, and padding comes last so the text sits inside the colour.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(bubbleColor)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Column(modifier = Modifier.wrapContentWidth()) {
                    // This flag is remembered per composed item and starts expanded. It is not
                    // saved, so a bubble that leaves the lazy list's composition comes back
                    // expanded.
                    var deepThoughtExpanded by remember { mutableStateOf(true) }
                    // Every bubble collects this flag. It only drives the blinking when it is
                    // combined with isLast below.
                    val deepThinking by viewModel.deepThinking.collectAsStateWithLifecycle()

                    // The header, the thought body and the divider all appear only when
                    // deepThought has text. A message with an empty deepThought shows just its
                    // content.
                    if (message.deepThought.isNotEmpty()) {
                        // Tapping anywhere on the header row toggles the section. A tap on the
                        // arrow is handled by the IconButton's own onClick, which does the same
                        // toggle.
                        Row(
                            modifier = Modifier.clickable { deepThoughtExpanded = !deepThoughtExpanded },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconButton(
                                onClick = { deepThoughtExpanded = !deepThoughtExpanded },
                                modifier = Modifier.size(24.dp),
                            ) {
                                Icon(
                                    imageVector = if (deepThoughtExpanded) {
                                        Icons.Filled.KeyboardArrowUp
                                    } else {
                                        Icons.Filled.KeyboardArrowDown
                                    },
                                    contentDescription = null,
                                    tint = textColor,
                                )
                            }
                            // Blink only while the newest message is still being thought about
                            val deepThoughtBlinking = deepThinking && isLast
                            // The transition is created on every composition, whether or not the
                            // label is blinking. This lets the animated value attach to it as soon
                            // as blinking starts.
                            val deepThoughtTransition =
                                rememberInfiniteTransition(label = "deepThoughtBlinkTransition")
                            // While blinking, alpha swings between 0.3 and 1 and back, each leg
                            // taking 500 ms. Otherwise a fixed 1 is held.
                            val deepThoughtAlpha: Float by if (deepThoughtBlinking) {
                                deepThoughtTransition.animateFloat(
                                    initialValue = 0.3f,
                                    targetValue = 1f,
                                    animationSpec = infiniteRepeatable(
                                        animation = tween(500),
                                        repeatMode = RepeatMode.Reverse,
                                    ),
                                    label = "deepThoughtBlink",
                                )
                            } else {
                                remember { mutableFloatStateOf(1f) }
                            }
                            // The dot count follows alpha. 0.3 × 6 = 1.8 rounds to 2 dots, 0.5
                            // gives 3, and 1.0 gives 6, so the label grows and shrinks in step
                            // with its fading.
                            val dots = ".".repeat((deepThoughtAlpha * 6).roundToInt())
                            // weight(1f) lets the label fill the rest of the row beside the arrow.
                            // Its alignment follows the bubble's side, and it only fades while
                            // blinking.
                            Text(
                                text = if (deepThoughtBlinking) "深度思考中$dots" else "深度思考",
                                modifier = Modifier.weight(1f),
                                color = textColor.copy(alpha = if (deepThoughtBlinking) deepThoughtAlpha else 1f),
                                textAlign = if (message.isMe()) TextAlign.End else TextAlign.Start,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The body slides in from below by its own full height and slides out
                        // downwards. clipToBounds keeps the moving text from drawing outside its
                        // area while it animates.
                        AnimatedVisibility(
                            visible = deepThoughtExpanded,
                            modifier = Modifier
                                .wrapContentWidth()
                                .clipToBounds(),
                            enter = slideInVertically { it },
                            exit = slideOutVertically { it },
                        ) {
                            Text(
                                text = message.deepThought,
                                color = textColor,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // This divider separates the thought from the reply, drawn in the text
                        // colour at half opacity.
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = textColor.copy(alpha = 0.5f),
                        )
                    }

                    val receiving by viewModel.receiving.collectAsStateWithLifecycle()
                    // Placeholder shown while waiting for the first reply content
                    val waitingForContent = isLast && message.role == "assistant" &&
                        receiving && message.content.isEmpty()
                    // This follows the same pattern as the deep-thought blink. The transition
                    // always exists, but the value only animates while waitingForContent is true.
                    val contentTransition = rememberInfiniteTransition(label = "contentBlinkTransition")
                    val contentAlpha: Float by if (waitingForContent) {
                        contentTransition.animateFloat(
                            initialValue = 0.3f,
                            targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(500),
                                repeatMode = RepeatMode.Reverse,
                            ),
                            label = "contentBlink",
                        )
                    } else {
                        remember { mutableFloatStateOf(1f) }
                    }
                    // The placeholder goes through the Markdown renderer too, with dots counted
                    // the same way as above: 2 dots at alpha 0.3, up to 6 at alpha 1. Text
                    // selection stays enabled for real replies.
                    MarkdownText(
                        markdown = if (waitingForContent) {
                            "正在思考" + ".".repeat((contentAlpha * 6).roundToInt())
                        } else {
                            message.content
                        },
                        modifier = Modifier.wrapContentWidth(),
                        isTextSelectable = true,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = textColor.copy(alpha = if (waitingForContent) contentAlpha else 1f),
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Only the role string "user" counts as the local user. Any other value is treated as the other
 * side.
 */
fun Message.isMe(): Boolean = role == "user"

@Composable
fun ChatScreen(
    modifier: Modifier,
    model: ChatScreenViewModel = viewModel(),
) {
    // The draft text is held with remember only. It is lost if the composable leaves composition,
    // for example on activity recreation.
    var text by remember { mutableStateOf("") }
    val messages = model.messages
    val receiving by model.receiving.collectAsStateWithLifecycle()
    // Starting a new conversation is blocked while a reply streams in, and is pointless when there
    // is nothing to clear.
    val resetEnabled = !receiving && messages.isNotEmpty()

    Column(modifier = modifier) {
        // 标题栏
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)) {
            val highlightColor = MaterialTheme.colorScheme.onSurface
            Text(
                "小捉", Modifier.align(Alignment.Center),
                color = highlightColor,
                fontSize = 20.sp
            )
            // Clears the conversation through the view model. The icon is tinted at half opacity
            // when the button is disabled, which gives visual feedback alongside enabled = false.
            IconButton(onClick = {
                model.resetMessages()
            }, modifier = Modifier.align(Alignment.CenterEnd),
                enabled = resetEnabled) {
                Icon(
                    imageVector = Icons.Filled.AddComment,
                    contentDescription = "创建新对话",
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (resetEnabled) 1f else 0.5f),
                )
            }
        }
        // weight(1f) gives this area all the height left between the 60 dp title bar and the input
        // row. Its children draw in order, so each later one sits on top of the earlier ones.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // 背景层（最底部）
            Image(
                painter = painterResource(R.drawable.sword_holder),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds(),
                contentScale = ContentScale.Crop,
            )

            // 遮罩层（在图片之上）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.background,
                                Color.Transparent,
                                Color.Transparent,
                                MaterialTheme.colorScheme.background,
                            ),
                        ),
                    ),
            )

            // The list is the last child of the Box, so the bubbles draw over both the image and
            // the gradient mask.
            ChatBubbleList(
                viewModel = model,
                messages = messages,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .wrapContentHeight()
            , verticalAlignment = Alignment.CenterVertically
        ) {
            // The field grows with its content from 60 dp up to 240 dp tall, then scrolls.
            // weight(1f) shares the row's width with the send button. It is disabled while a reply
            // is being received.
            TextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 60.dp, max = 240.dp)
                    .weight(1f),
                enabled = !receiving,
                placeholder = {
                    Text(
                        "写下你的心事%@*~~@*%", modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                },
            )
            // Sending needs non-blank text and no reply in progress. Whitespace-only drafts keep
            // the button disabled.
            val sendEnabled = text.isNotBlank() && !receiving
            // The blank check is repeated inside the click. The draft is cleared only after the
            // text has been passed to sendMessage, so the view model receives it before the field
            // empties.
            IconButton(onClick = {
                if (text.isNotBlank()) {
                    model.sendMessage(text)
                    text = ""  // 清空输入框
                }
            }, enabled = sendEnabled) {
                val highlightColor = MaterialTheme.colorScheme.onSurface
                // The tint mirrors sendEnabled, dropping to half opacity whenever sending is not
                // allowed.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送",
                    tint = if (sendEnabled) highlightColor else highlightColor.copy(alpha = 0.5f),
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun ChatScreenPreview() {
}
