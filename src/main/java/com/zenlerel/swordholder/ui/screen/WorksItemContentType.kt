package com.zenlerel.swordholder.ui.screen

/**
 * A LazyColumn item content type method that maps an item index to the content type of the work at that index
 */
class WorksItemContentType(
    /**
     * The content type method of all the works
     */
    private val contentType: (item: Any?) -> Any?,

    /**
     * All the works
     */
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(item: Int): Any? {
        // The index must be within items; unlike a key, the content type may be null.
        return contentType(items[item])
    }
}
