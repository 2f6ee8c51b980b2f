@file:JvmName("MessageKt")

package com.zenlerel.swordholder.aitool

/**
 * This sums content characters, not tokens, and leaves deepThought out.
 */
fun MutableCollection<Message>.getContextLength():Int{
    var length = 0
    this.forEach {
        length+=it.content.length
    }
    return length
}
