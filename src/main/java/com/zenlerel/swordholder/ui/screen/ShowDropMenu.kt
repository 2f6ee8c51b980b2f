/*
 * Callable that opens a dropdown menu by setting its shared visibility flag.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

class ShowDropMenu(
    private val showDropMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDropMenu.value = true
    }
}
