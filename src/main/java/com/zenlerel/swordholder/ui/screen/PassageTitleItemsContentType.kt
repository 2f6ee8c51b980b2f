/*
 * Adapts a per-passage content-type lambda into the index-based form a lazy list asks for.
 */
package com.zenlerel.swordholder.ui.screen

import com.zenlerel.swordholder.data.dao.Passage

internal class PassageTitleItemsContentType(
    private val contentType: (Passage) -> Any?,
    private val items: List<Passage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
