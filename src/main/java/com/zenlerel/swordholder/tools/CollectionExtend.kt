/*
 * Extension helpers for lists: one returns a swapped copy, and the other replaces the first match
 * in place.
 */
package com.zenlerel.swordholder.tools

fun <T> List<T>.getItemSwapped(indexA: Int, indexB: Int): List<T> {
    // An index that is out of range returns the receiver itself rather than a copy.
    if (indexA !in 0 until size || indexB !in 0 until size) return this
    return toMutableList().apply {
        val item = this[indexB]
        this[indexB] = this[indexA]
        this[indexA] = item
    }
}

fun <T> MutableList<T>.replaceFirst(predicate: (T) -> Boolean, newItem: T) {
    val index = indexOfFirst { predicate(it) }
    if (index !in indices) return
    this[index] = newItem
}
