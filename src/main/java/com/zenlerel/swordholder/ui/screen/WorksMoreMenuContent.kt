/*
 * Items for an overflow menu: one opens the new-work dialog, the other launches a file picker.
 * Both flip flags passed in by the caller and collapse the menu. The picked Uri arrives through
 * the launcher's own result callback, not through this class.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlerel.swordholder.R

class WorksMoreMenuContent (
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val newWorksDialogVisible:MutableState<Boolean>,
    private val moreMenuExpanded:MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope so it can be called inside a DropdownMenu's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { NewWorksMenuText(context = context) },
            onClick = {
                newWorksDialogVisible.value = true
                moreMenuExpanded.value = false
            }
        )
        // The MIME type "text/plain" limits the picker to plain-text files.
        DropdownMenuItem(
            text = { ImportTxtMenuText(context = context) },
            onClick = {
                filePickerLauncher.launch("text/plain")
                moreMenuExpanded.value = false
            }
        )
    }
}

@Composable
fun NewWorksMenuText(context: Context) {
    Text(context.getString(R.string.create_new_work))
}

@Composable
fun ImportTxtMenuText(context: Context) {
    Text(context.getString(R.string.import_txt))
}
