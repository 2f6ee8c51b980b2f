package com.zenlerel.swordholder.ui.screen

data class ChatBubbleListContentType(
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The result is discarded, but an out-of-range index still throws here.
        items[index]
        // Items carry no content type
        return null
    }
}
