package com.zenlerel.swordholder.ui.screen

/**
 * A LazyColumn item key method that maps an item index to the key of the work at that index
 */
class WorksItemKey(
    /**
     * The key method of all the works
     */
    private val key: (item: Any?) -> Any,

    /**
     * All the works
     */
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(item: Int): Any {
        // The index must be within items, or items[item] throws before the key method is called.
        return key(items[item])
    }
}
