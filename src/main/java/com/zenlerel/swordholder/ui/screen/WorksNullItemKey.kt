package com.zenlerel.swordholder.ui.screen

/**
 * A LazyColumn item method that returns null for every item
 */
object WorksNullItemKey : (Any?) -> Nothing? {
    /**
     * Always yields null whatever item is given; the Nothing? return type allows no other value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
