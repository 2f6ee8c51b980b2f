package com.zenlerel.swordholder.ui.screen

/**
 * A LazyColumn item content type method that returns null for every item
 */
object WorksNullContentType : (Any?) -> Nothing? {
    /**
     * Always yields null whatever item is given; the Nothing? return type allows no other value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
