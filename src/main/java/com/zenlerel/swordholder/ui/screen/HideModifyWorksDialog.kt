/*
 * Callable that closes the modify-works dialog by setting its shared visibility flag to false.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState

class HideModifyWorksDialog(
    private val showModifyWorksDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showModifyWorksDialog.value = false
    }
}
