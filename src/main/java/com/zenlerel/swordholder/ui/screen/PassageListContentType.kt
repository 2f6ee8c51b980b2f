/*
 * Maps an index to the content type of the item at that index; an index outside items throws.
 */
package com.zenlerel.swordholder.ui.screen

internal class PassageListContentType(private val contentType: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
