/*
 * Calls the supplied suspending scroll-to-cursor action once and suspends until it finishes.
 */
package com.zenlerel.swordholder.ui.screen

internal suspend fun runScrollToCursor(scrollToCursor: suspend () -> Unit) {
    scrollToCursor()
}
