/*
 * Turns a per-passage key lambda into the index-based key function a lazy list uses.
 */
package com.zenlerel.swordholder.ui.screen

import com.zenlerel.swordholder.data.dao.Passage

internal class PassageTitleItemsKey(
    private val key: (Passage) -> Any,
    private val items: List<Passage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
