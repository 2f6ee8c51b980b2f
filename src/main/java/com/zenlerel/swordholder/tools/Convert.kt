/*
 * Conversion helpers cover several jobs: lenient boolean parsing, counting non-whitespace
 * characters, short Chinese number formatting, fastjson parsing that yields null on failure, date
 * formatting, progress and percentage strings, and paragraph indentation.
 */
package com.zenlerel.swordholder.tools

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Scanner

fun String.normallyToBoolean(): Boolean {
    if (this.isEmpty()) return false
    return when (this.lowercase()) {
        "0", "false" -> false
        "1", "true" -> true
        else -> {
            try {
                // Other numeric strings are true when nonzero, such as "2" or "-1", while
                // non-numeric text such as "yes" gives false.
                this.toInt() != 0
            } catch (e: NumberFormatException) {
                false
            }
        }
    }
}

/**
 * 不算空格
 */
fun CharSequence.getLengthWithoutSpace() :Int{
    var res = 0
    for( cr in this.indices) {
        if (!this[cr].isWhitespace()) res++
    }
    return res
}

fun numberToChineseForShort(number: Int): String {
    return when {
        // 12345 becomes 12345/10000f = 1.2345 and prints as "1.2万", while 9999 stays "9999".
        number >= 10000 -> String.format(Locale.CHINA, "%.1f万", number / 10000f)
        else -> "$number"
    }
}

fun String.toJsonObject(): JSONObject? {
    return try {
        // Any parse exception yields null instead of propagating.
        JSON.parseObject(this)
    } catch (e: Exception) {
        null
    }
}

fun String.toJsonArray(): JSONArray? {
    return try {
        JSON.parseArray(this)
    } catch (e: Exception) {
        null
    }
}

fun Long.toFormattedDate(pattern: String): String {
    val dateFormat = SimpleDateFormat(pattern, Locale.CHINA)
    return dateFormat.format(this)
}

/**
 * 转换百分比
 * @receiver Pair<Int, Int>
 * @param decimalPlaces Int
 * @return String
 */
fun Pair<Int, Int>.toPercentage(decimalPlaces: Int = 0): String {
    val total = this.second.toFloat()
    val current = this.first.toFloat()

    val percentage = (current / total * 100).toFloat()
    // Builds a pattern such as "%.1f%%", so (1, 3) with decimalPlaces 1 gives "33.3%".
    return String.format("%.${decimalPlaces}f%%", percentage)
}

fun Pair<Int, Int>.toNumberProgress(): String {
    return "$first/$second"
}

fun Pair<Int, Int>.toFloat(): Float {
    return first / second.toFloat()
}

/**
 * 文章格式化，前面空两个字，后面空两个换行
 * @receiver String
 * @return String
 */
fun String.passageFormat(): String {
    val result = StringBuilder()
    val sc = Scanner(this)
    while (sc.hasNextLine()) {
        val s = sc.nextLine().trim()
        if (s.isEmpty()) continue
        // Each non-blank line is trimmed, prefixed with two full-width spaces and followed by a
        // blank line, and blank input lines are dropped.
        result.append("　　").append(s).appendLine().appendLine()
    }
    return result.toString()
}
