/*
 * Holds one chat turn with optional reasoning text. getContextLength adds up only the content
 * character counts.
 */
package com.zenlerel.swordholder.aitool

import com.alibaba.fastjson.annotation.JSONField

data class Message(
    @JSONField(name = "role") val role: String,
    @JSONField(name = "content") val content: String,
    @JSONField(name = "deepThought") val deepThought: String = ""
)

fun MutableCollection<Message>.getContextLength():Int{
    var length = 0
    this.forEach {
        length+=it.content.length
    }
    return length
}
