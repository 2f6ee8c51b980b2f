/*
 * Defines the editor's toolbar actions. Each action pairs a label and icon with an enabled test on
 * the current TextFieldValue and an executor that returns the next value. The helpers build a new
 * value through copy or a fresh instance and never change their input. Clipboard actions use the
 * Context given to getTextActionList, and cut runs copy and then delete on the same value. Range
 * actions read selection.min and selection.max so that reversed selections work, while the
 * line-based actions (select paragraph, indent) key off selection.start.
 */
package com.zenlerel.swordholder.model.textaction

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenlerel.swordholder.tools.passageFormat

/**
 * 定义一个用于文本编辑的“动作”（Action）。
 * 每个 Action 包含了执行该动作所需的所有信息。
 *
 * @param actionName 动作的名称
 * @param icon 显示在工具栏上的图标
 * @param enabled 一个函数，决定了当前动作按钮是否可用（例如，只有选中文本时“复制”才可用）
 * @param executor 实际执行动作的函数；返回 null 时文本不变
 */
data class TextAction(
    val actionName: String,
    val icon: ImageVector,
    val enabled: (TextFieldValue) -> Boolean = { true }, // 默认总是可用
    val executor: TextFieldValue.() -> TextFieldValue?
)


/**
 * 工具函数，用于获取完整的 TextAction 列表。
 * @param context Context 用于访问剪贴板等服务。
 * @return 一个包含所有可用 TextAction 的列表。
 */
fun getTextActionList(context: Context): List<TextAction> {

    // 这个 list 包含了所有文本操作
    return listOf(
        createTextAction(
            name = "复制",
            icon = Icons.Default.ContentCopy,
            enabled = { it.selection.length > 0 },
            executor = { actionCopy(context, it) }
        ),
        createTextAction(
            name = "删除",
            icon = Icons.Default.Delete,
            enabled = { it.selection.length > 0 },
            executor = { actionDelete(it) }
        ),
        createTextAction(
            name = "剪切",
            icon = Icons.Default.ContentCut,
            enabled = { it.selection.length > 0 },
            executor = { actionDelete(actionCopy(context, it)) }
        ),
        createTextAction(
            name = "缩进",
            icon = Icons.AutoMirrored.Filled.FormatIndentDecrease,
            enabled = { it.selection.length == 0 },
            executor = { actionIndent(it) }
        ),
        createTextAction(
            name = "粘贴",
            icon = Icons.Default.ContentPaste,
            executor = { actionPaste(context, it) }
        ),
        createTextAction(
            name = "选段",
            icon = Icons.Default.Checklist,
            executor = { actionSelectParagraph(it) }
        ),
        createTextAction(
            name = "全选",
            icon = Icons.Default.SelectAll,
            executor = { actionSelectAll(it) }
        ),
        createTextAction(
            name = "清除",
            icon = Icons.Default.Clear,
            executor = { actionClear(it) }
        ),
        createTextAction(
            name = "格式化",
            icon = Icons.Default.Code,
            executor = { actionFormat(it) }
        ),
    )
}


/**
 * 辅助函数，用于创建 TextAction。
 */
private fun createTextAction(
    name: String,
    icon: ImageVector,
    enabled: (TextFieldValue) -> Boolean = { true },
    executor: (TextFieldValue) -> TextFieldValue
): TextAction {
    // A plain (TextFieldValue) -> TextFieldValue fits the receiver-typed, nullable-returning
    // executor, because Kotlin treats A.() -> R and (A) -> R as the same type and a non-null
    // result fits a nullable one. So none of these actions ever yields null.
    return TextAction(
        actionName = name,
        icon = icon,
        enabled = enabled,
        executor = executor
    )
}


// --- 将所有文本操作定义为 (TextFieldValue) -> TextFieldValue 的顶级函数 ---

private fun actionSelectParagraph(textFieldValue: TextFieldValue): TextFieldValue {
    val text = textFieldValue.text
    val cursorPosition = textFieldValue.selection.start
    // With the cursor at 0 the search starts at -1 and finds nothing, so the start is 0. For
    // "ab\ncd\nef" with the cursor at 4, the newline at 2 gives start 3 and the newline at 5 gives
    // end 5, so "cd" is selected. A cursor right after "ab" (position 2) selects "ab" itself.
    val startIndex = text.lastIndexOf('\n', cursorPosition - 1) + 1
    val endIndexOfLine = text.indexOf('\n', cursorPosition)
    val newSelection = TextRange(startIndex, if (endIndexOfLine == -1) text.length else endIndexOfLine)
    return textFieldValue.copy(selection = newSelection)
}

/**
 * Keeps the text and selects the whole of it, from 0 to text.length.
 */
private fun actionSelectAll(textFieldValue: TextFieldValue): TextFieldValue {
    return textFieldValue.copy(
        text = textFieldValue.text,
        selection = TextRange(0, textFieldValue.text.length)
    )
}

private fun actionIndent(textFieldValue: TextFieldValue): TextFieldValue {
    val indent = "　　"
    val oldText = textFieldValue.text
    val cursorPosition = textFieldValue.selection.start
    val startIndex = oldText.lastIndexOf('\n', cursorPosition - 1) + 1
    val newText = oldText.substring(0, startIndex) + indent + oldText.substring(startIndex)
    return textFieldValue.copy(
        text = newText,
        selection = TextRange(cursorPosition + indent.length)
    )
}

private fun actionCopy(context: Context, textFieldValue: TextFieldValue): TextFieldValue {
    // Returns its input unchanged in every case, so cut can pass the result straight on to
    // actionDelete. A missing clipboard service is only logged.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (clipboardManager == null) {
        Log.e("TextAction", "Clipboard service is not available.")
        return textFieldValue // 如果服务不可用，直接返回原始状态
    }

    // 选区可能是反向的，按 min/max 截取
    val selection = textFieldValue.selection
    val selectedText = textFieldValue.text.substring(selection.min, selection.max)
    val clip = ClipData.newPlainText("Copied Text", selectedText)
    clipboardManager.setPrimaryClip(clip)

    return textFieldValue
}

private fun actionDelete(textFieldValue: TextFieldValue): TextFieldValue {
    val selection = textFieldValue.selection
    // An empty selection leaves the value as it is. Otherwise the text between min and max is
    // removed and the caret is placed at min. For "hello" with selection (4,1), the result is "ho"
    // with the caret at 1.
    if (selection.collapsed) return textFieldValue
    val start = selection.min
    val end = selection.max
    val oldText = textFieldValue.text
    val newText = oldText.substring(0, start) + oldText.substring(end)
    return textFieldValue.copy(
        text = newText,
        selection = TextRange(start)
    )
}

private fun actionClear(textFieldValue: TextFieldValue): TextFieldValue {
    // Ignores its input and returns a new empty value with the caret at 0.
    return TextFieldValue(text = "", selection = TextRange.Zero)
}

private fun actionPaste(context: Context, textFieldValue: TextFieldValue): TextFieldValue {

    // ret stays the original value unless a clip item is actually read, so a null primary clip, an
    // empty clip or any Throwable caught below leaves the text unchanged. Only item 0 is pasted.
    var ret = textFieldValue

    try {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboardManager == null) {
            Log.e("TextAction", "Clipboard service is not available.")
            return textFieldValue // 如果服务不可用，直接返回原始状态
        }

        clipboardManager.primaryClip?.let { clip ->
            if (clip.itemCount > 0) {
                // ClipData.Item 的 coerceToText 能处理不同类型的数据
                val pastedText = clip.getItemAt(0).coerceToText(context).toString()
                val selection = textFieldValue.selection
                val start = selection.min
                val end = selection.max
                val oldText = textFieldValue.text
                // The paste replaces the selection and puts the caret after the inserted text. For
                // "abcdef" with selection (2,4) and a clip of "XY", the result is "abXYef" with
                // the caret at 4.
                val newText = oldText.substring(0, start) + pastedText + oldText.substring(end)
                ret = textFieldValue.copy(
                    text = newText,
                    selection = TextRange(start + pastedText.length)
                )
            }
        }
    }
    catch (e: Throwable) {
        Log.e("TextAction", e.message ?: "")
    }

    return ret
}

/**
 * Replaces the text with its passageFormat result and resets the caret to 0.
 */
private fun actionFormat(textFieldValue: TextFieldValue): TextFieldValue {
    return textFieldValue.copy(
        text = textFieldValue.text.passageFormat(),
        selection = TextRange.Zero
    )
}
