/*
 * Callback for the delete-confirmation dialog: it removes the book by its id through the view
 * model only when confirmed, then closes the dialog in either case.
 */
package com.zenlerel.swordholder.ui.screen

import androidx.compose.runtime.MutableState
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.viewmodel.WorksViewModel

class DeleteBookResult (
    private val viewModel: WorksViewModel,
    private val book: Book,
    private val ensureDeleteBookDialog: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(ensureDelete: Boolean) {
        if(ensureDelete){
            viewModel.removeBook(book.bookId)
        }
        ensureDeleteBookDialog.value = false
    }
}
