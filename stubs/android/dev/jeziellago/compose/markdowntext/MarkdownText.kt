// A stand-in for the compose-markdown library (dev.jeziellago.compose.markdowntext), which Maven
// Central does not serve. It offers only the MarkdownText parameters this app passes and draws the
// markdown as styled text: headings, bold, italics, strikethrough, lists, quotes, links and code
// become AnnotatedString spans of one Text.
package dev.jeziellago.compose.markdowntext

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.times

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    isTextSelectable: Boolean = false,
) {
    val text = remember(markdown, style.fontSize) { markdownToAnnotatedString(markdown, style.fontSize) }
    if (isTextSelectable) {
        SelectionContainer(modifier = modifier) {
            Text(text = text, style = style)
        }
    } else {
        Text(text = text, modifier = modifier, style = style)
    }
}

private val codeStyle = SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x22888888))
private val headingRegex = Regex("^\\s*(#{1,6})\\s+(.*?)\\s*#*\\s*$")
private val bulletRegex = Regex("^(\\s*)[-*+]\\s+(.*)$")
private val orderedRegex = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$")
private val quoteRegex = Regex("^\\s*>\\s?(.*)$")
private val ruleRegex = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")

internal fun markdownToAnnotatedString(markdown: String, baseFontSize: TextUnit): AnnotatedString =
    buildAnnotatedString {
        var inCodeBlock = false
        var firstLine = true
        markdown.lines().forEach { line ->
            // Fence lines only open or close a code block and take no line of their own.
            if (line.trimStart().startsWith("```")) {
                inCodeBlock = !inCodeBlock
                return@forEach
            }
            if (!firstLine) append('\n')
            firstLine = false
            if (inCodeBlock) {
                pushStyle(codeStyle)
                append(line)
                pop()
                return@forEach
            }
            val heading = headingRegex.find(line)
            val bullet = bulletRegex.find(line)
            val ordered = orderedRegex.find(line)
            val quote = quoteRegex.find(line)
            when {
                heading != null -> {
                    val level = heading.groupValues[1].length
                    val scale = when (level) {
                        1 -> 1.4f
                        2 -> 1.25f
                        3 -> 1.15f
                        else -> 1.05f
                    }
                    pushStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = if (baseFontSize.isSpecified) scale * baseFontSize else TextUnit.Unspecified
                        )
                    )
                    appendInline(heading.groupValues[2])
                    pop()
                }
                ruleRegex.matches(line) -> append("————————")
                bullet != null -> {
                    append(bullet.groupValues[1])
                    append("• ")
                    appendInline(bullet.groupValues[2])
                }
                ordered != null -> {
                    append(ordered.groupValues[1])
                    append(ordered.groupValues[2])
                    append(". ")
                    appendInline(ordered.groupValues[3])
                }
                quote != null -> {
                    append("▎ ")
                    pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    appendInline(quote.groupValues[1])
                    pop()
                }
                else -> appendInline(line)
            }
        }
    }

/**
 * Appends one line of inline markdown: `code`, **bold** / __bold__, *italic* / _italic_,
 * ~~strikethrough~~ and [links](url) (shown as their underlined text). A marker without its closing
 * partner is kept as plain text.
 */
private fun AnnotatedString.Builder.appendInline(text: String) {
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c == '\\' && i + 1 < text.length && text[i + 1] in "\\`*_~[]()#>-+.!") {
            append(text[i + 1])
            i += 2
            continue
        }
        if (c == '`') {
            val end = text.indexOf('`', i + 1)
            if (end > i) {
                pushStyle(codeStyle)
                append(text.substring(i + 1, end))
                pop()
                i = end + 1
                continue
            }
        }
        if (text.startsWith("**", i) || text.startsWith("__", i)) {
            val marker = text.substring(i, i + 2)
            val end = text.indexOf(marker, i + 2)
            if (end > i + 2 && (marker == "**" || isWordBoundary(text, i))) {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                appendInline(text.substring(i + 2, end))
                pop()
                i = end + 2
                continue
            }
        }
        if (text.startsWith("~~", i)) {
            val end = text.indexOf("~~", i + 2)
            if (end > i + 2) {
                pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                appendInline(text.substring(i + 2, end))
                pop()
                i = end + 2
                continue
            }
        }
        if ((c == '*' || c == '_') && i + 1 < text.length && !text[i + 1].isWhitespace()) {
            val end = text.indexOf(c, i + 1)
            if (end > i + 1 && (c == '*' || isWordBoundary(text, i))) {
                pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                appendInline(text.substring(i + 1, end))
                pop()
                i = end + 1
                continue
            }
        }
        // The URL between the parentheses is dropped and the text gets no click handler, so a link
        // here is only underlined text, unlike the library, where a link can be tapped.
        if (c == '[') {
            val close = text.indexOf("](", i + 1)
            val end = if (close > i) text.indexOf(')', close + 2) else -1
            if (close > i && end > close) {
                pushStyle(SpanStyle(textDecoration = TextDecoration.Underline))
                appendInline(text.substring(i + 1, close))
                pop()
                i = end + 1
                continue
            }
        }
        append(c)
        i++
    }
}

// Underscores inside a word (snake_case) are not emphasis.
private fun isWordBoundary(text: String, index: Int): Boolean =
    index == 0 || !text[index - 1].isLetterOrDigit()
