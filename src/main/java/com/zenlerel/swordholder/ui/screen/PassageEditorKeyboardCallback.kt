/*
 * Turns soft keyboard events from the skbglobal library into Compose state. Open and close set the
 * visibility flag, and height changes set the height, so any reader recomposes on each event.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.github.boybeak.skbglobal.SoftKeyboardGlobal

class PassageEditorKeyboardCallback(
    private val isKeyboardVisible: MutableState<Boolean>,
    private val keyboardHeight: MutableIntState
) : SoftKeyboardGlobal.SoftKeyboardCallback {
    /**
     * The height passed here is not stored. keyboardHeight changes only through onHeightChanged.
     */
    override fun onOpen(height: Int) {
        isKeyboardVisible.value = true
    }

    override fun onClose() {
        isKeyboardVisible.value = false
    }

    override fun onHeightChanged(height: Int) {
        keyboardHeight.intValue = height
    }
}
