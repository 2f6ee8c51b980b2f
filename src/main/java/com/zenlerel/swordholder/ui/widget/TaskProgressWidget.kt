/*
 * Draws a progress card for one task: its name, a bordered bar filled in proportion to its
 * progress pair, a scrolling status message and a short progress label. The message and progress
 * flows are collected with lifecycle awareness, so each emission recomposes the bar and both
 * texts. Before display, the message goes through messageParse, which turns JSON messages that
 * start with "aiProgress" into readable text and passes all other messages through unchanged.
 */
package com.zenlerel.swordholder.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alibaba.fastjson.JSON
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.tools.toFloat
import com.zenlerel.swordholder.tools.toNumberProgress
import com.zenlerel.swordholder.tools.toPercentage
import com.zenlerel.swordholder.ui.theme.SwordHolderTheme

@Composable
fun TaskProgressWidget(
    modifier: Modifier = Modifier,
    mode: ProgressMode = ProgressMode.Percentage,
    task: AbstractTask<*, *>
) {

    val title = task.name
    val message by task.message.collectAsStateWithLifecycle("")
    // The initial pair (0, 1) is shown until the progress flow first emits, so the bar starts
    // empty.
    val progress by task.progress.collectAsStateWithLifecycle(Pair(0, 1))

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            text = title,
            modifier = Modifier.padding(start = 10.dp, top = 10.dp),
        )

        // The outer box draws the fixed-height frame, and the inner box fills part of it from the
        // start edge.
        Box(
            modifier = Modifier
                .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(5.dp))
                .fillMaxWidth()
                .height(20.dp),
            contentAlignment = Alignment.TopStart,
        ) {

            // The fill width is whatever fraction toFloat gives for the progress pair, applied to
            // the frame's width.
            Box(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(5.dp))
                    .fillMaxHeight()
                    .fillMaxWidth(progress.toFloat())
            ) {

            }

        }

        Row(
            modifier = Modifier
                .heightIn(max = 100.dp)
                .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {

            val scrollableState = rememberScrollState()

            val msg = messageParse(message)

            // Keep the newest message in view
            LaunchedEffect(msg) {
                // The effect is keyed on the parsed text, so it restarts only when the shown
                // message changes and then animates to the bottom.
                scrollableState.animateScrollTo(scrollableState.maxValue)
            }

            Text(
                text = msg,
                modifier = Modifier
                    .weight(1F)
                    .verticalScroll(scrollableState),
                style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.typography.bodySmall.color.copy(alpha = 0.7f)),
            )

            // The mode only picks the label format; the bar always uses the same fraction.
            val progressText = when (mode) {
                ProgressMode.Percentage -> progress.toPercentage()
                ProgressMode.Number -> progress.toNumberProgress()
            }


            Text(
                text = progressText,
                modifier = Modifier
                    .width(40.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.typography.bodySmall.color.copy(alpha = 0.7f),
                    textAlign = TextAlign.End
                ),
            )

        }

    }
}

/**
 * Strips the "aiProgress:" prefix and reads the rest as a JSON object, which must have a non-null
 * content field or the !! throws. While content is empty, it shows deepThought after its label;
 * once content has text, it shows content after the result label instead.
 */
private fun messageParse(message: String): String {
    return if (message.startsWith("aiProgress")) {
        val json = JSON.parseObject(message.replaceFirst("aiProgress:", ""))
        val deepThought = json.getString("deepThought")
        val content = json.getString("content")!!
        if (content.isEmpty()) "深度思考：${deepThought}"
        else "结果：$content"
    } else {
        message
    }
}

@Preview()
@Composable
fun TaskProgressWidgetPreview() {
    SwordHolderTheme() {

    }
}
