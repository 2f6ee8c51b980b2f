/*
 * Consumes pairs of scroll offset and scrolling flag and updates shared toolbar visibility state
 * from how far the offset moved since the recorded baseline.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Hides the toolbar when scrolling down past the threshold and shows it when scrolling up or back at the top.
class ToolbarVisibilityCollector(
    private val scrollThreshold: Float,
    private val isToolbarVisible: MutableState<Boolean>,
    private val previousScrollValue: MutableIntState,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (scrollValue: Int, isScrolling: Boolean) = value
        // At or above the top, the toolbar always shows and the baseline resets.
        if (scrollValue <= 0) {
            isToolbarVisible.value = true
            previousScrollValue.intValue = scrollValue
        } else {
            if (isScrolling) {
                // With threshold 20 and previous 100, a new offset of 130 hides the toolbar and 70
                // shows it. Smaller moves keep visibility but still update the baseline, and
                // emissions that are not scrolling leave the baseline untouched.
                val delta: Float = (scrollValue - previousScrollValue.intValue).toFloat()
                when {
                    delta > scrollThreshold -> isToolbarVisible.value = false
                    delta < -scrollThreshold -> isToolbarVisible.value = true
                }
                previousScrollValue.intValue = scrollValue
            }
        }
    }
}
