package com.zenlerel.swordholder.ui.screen

// Default content type for every item: none.
internal object PassageTitleItemsDefaultContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every entry gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
