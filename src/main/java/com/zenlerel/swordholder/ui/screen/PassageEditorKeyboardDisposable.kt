/*
 * Unregisters a soft-keyboard callback from the global listener when the owning DisposableEffect
 * leaves composition.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.github.boybeak.skbglobal.SoftKeyboardGlobal

internal class PassageEditorKeyboardDisposable(private val callback: PassageEditorKeyboardCallback) : DisposableEffectResult {
    override fun dispose() { SoftKeyboardGlobal.removeSoftKeyboardCallback(callback) }
}
