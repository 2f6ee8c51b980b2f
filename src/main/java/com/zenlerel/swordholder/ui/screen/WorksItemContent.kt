package com.zenlerel.swordholder.ui.screen

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.ui.item.WorksItemWidget
import com.zenlerel.swordholder.ui.widget.EnsureDialog
import com.zenlerel.swordholder.viewmodel.WorksViewModel

/**
 * A LazyColumn item content method that shows the work at the given item index
 */
class WorksItemContent(
    /**
     * The contents of all the works
     */
    private val items: List<*>,

    /**
     * The viewModel of the works type, to get the information from
     */
    private val viewModel: WorksViewModel,

    /**
     * The context of app, for getting the resource in the app and for the item's click action
     */
    private val context: Context
    ) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws unless the element at index is a Book; an index outside items throws as well.
        val item: Book = items[index] as Book
        // Get the book's description
        val bookDescription by viewModel.getBookDescription(item).collectAsStateWithLifecycle()

        // The option menu's state
        val menuState: MutableState<Boolean> = remember { mutableStateOf(false) }

        // If the remove confirmation dialog should be shown
        val removeDialogState: MutableState<Boolean> = remember {
            mutableStateOf(false)
        }
        // The dialog is composed only while this flag holds true, and the handler receives the
        // same state.
        if (removeDialogState.value) {
            // Create the remove confirmation dialog's text
            val removeDialogEnsureText: String = context.getString(
                R.string.ensure_remove_works, item.bookName
            )
            // The dialog's result is handled with the viewModel, the book and the dialog's state
            EnsureDialog(
                removeDialogEnsureText, remember(viewModel, item) {
                    // Keyed on viewModel and item so a slot that now shows another book gets a
                    // handler bound to that book.
                    DeleteBookResult(viewModel, item, removeDialogState)
                }
            )
        }

        // If the modify dialog should be shown
        val modifyDialogState: MutableState<Boolean> = remember {
            mutableStateOf(false)
        }
        if (modifyDialogState.value) {
            ModifyWorksDialog(
                book = item,
                onDismissRequest = remember { HideModifyWorksDialog(modifyDialogState) },
                viewModel = viewModel
            )
        }

        // Padding comes after combinedClickable, so the whole 100dp row, padding included, reacts
        // to clicks.
        WorksItemWidget(
            Modifier
                .fillMaxWidth()
                .height(100.dp)
                .combinedClickable(
                    onLongClick = remember { ShowDropMenu(menuState) },
                    onClick = remember(context, item) { OpenPassageEdit(context, item) }
                )
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp),
            item,
            bookDescription,
            content = { WorksDropdownMenu(menuState, modifyDialogState, removeDialogState).Content() }
        )
    }
}
