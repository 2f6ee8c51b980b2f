/*
 * Maps an index to the key of the item at that position.
 */
package com.zenlerel.swordholder.ui.screen

internal class PassageListKey(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key(items[index])

}
