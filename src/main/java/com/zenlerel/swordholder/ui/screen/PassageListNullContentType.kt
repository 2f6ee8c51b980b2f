package com.zenlerel.swordholder.ui.screen

// Default content type for list items: always null.
internal object PassageListNullContentType : Function1<Any?, Nothing?> {
    /**
     * Any item, including null, maps to null; Nothing? admits no other value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
