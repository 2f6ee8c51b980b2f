package com.zenlerel.swordholder.tools

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.substring

/**
 * 取得Index所在行
 * @receiver TextFieldValue
 * @param index Int
 * @return TextRange
 */
fun TextFieldValue.getLineAtIndex(index: Int): TextRange {
    // The +1 skips past the previous newline. With no newline, lastIndexOf gives -1, so the line
    // starts at 0. index must lie in 0..text.length.
    val newlineIndexBefore = text.substring(0, index).lastIndexOf('\n') + 1
    // 最后一行没有换行符时取到文本末尾
    val newlineIndexAfter = text.indexOf('\n', newlineIndexBefore).let { if (it < 0) text.length else it }
    // The end is exclusive and does not include the trailing newline.
    return TextRange(newlineIndexBefore, newlineIndexAfter)
}

/**
 * 获得Index所在行的string
 * @receiver TextFieldValue
 * @param index Int
 * @return String
 */
fun TextFieldValue.getStringLineAtIndex(index: Int): String {
    val lineTR = getLineAtIndex(index)
    return text.substring(lineTR)
}

/**
 * 鼠标位置前的string
 * @receiver TextFieldValue
 * @return String
 */
fun TextFieldValue.getStringBeforeSelection(): String {
    return text.substring(0, selection.start)
}

/**
 * 鼠标位置后的string
 * @receiver TextFieldValue
 * @return String
 */
fun TextFieldValue.getStringAfterSelection(): String {
    return text.substring(selection.end)
}

fun TextFieldValue.getSelectedString(): String {
    return text.substring(selection)
}
