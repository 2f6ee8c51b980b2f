/*
 * Callable that opens PassageEditActivity for the given book, passing the book's id as the
 * "bookId" intent extra so the editor can tell which book was chosen.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context
import android.content.Intent
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.ui.activity.PassageEditActivity

class OpenPassageEdit (
    private val context: Context,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, PassageEditActivity::class.java)
        intent.putExtra("bookId", book.bookId)
        context.startActivity(intent)
    }
}
