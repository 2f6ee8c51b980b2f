/*
 * Turns a key function of index and item into an index-only lookup.
 */
package com.zenlerel.swordholder.ui.screen

data class ChatBubbleListKey(
    val key: (index: Int, item: Any?) -> Any, val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
