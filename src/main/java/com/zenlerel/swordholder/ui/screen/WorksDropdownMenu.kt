/*
 * Dropdown menu for a single work with modify and delete items, driven entirely by three boolean
 * states passed in by the caller. Each item raises its own dialog flag and collapses the menu in
 * the same click, while dismissing outside the menu only collapses it.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zenlerel.swordholder.R

class WorksDropdownMenu(
    private val showDropMenu: MutableState<Boolean>,
    private val showModifyWorksDialog: MutableState<Boolean>,
    private val ensureDeleteBookDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Expansion follows the shared flag, so setting it true elsewhere (as ShowDropMenu does)
        // opens this menu.
        DropdownMenu(
            expanded = showDropMenu.value,
            onDismissRequest = { showDropMenu.value = false }
        ) {
            DropdownMenuItem(
                text = { ModifyWorksMenuText() },
                onClick = {
                    showModifyWorksDialog.value = true
                    showDropMenu.value = false
                }
            )
            DropdownMenuItem(
                text = { DeleteWorksMenuText() },
                onClick = {
                    ensureDeleteBookDialog.value = true
                    showDropMenu.value = false
                }
            )
        }
    }
}

/**
 * Label reads the localized string for the modify item.
 */
@Composable
fun ModifyWorksMenuText() {
    Text(stringResource(R.string.modify))
}

@Composable
fun DeleteWorksMenuText() {
    Text(stringResource(R.string.delete))
}
