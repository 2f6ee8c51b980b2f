/*
 * Writes the updated passage, then takes the first value of its book's flow and, for
 * single-passage books, copies the title into the book name.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import com.zenlerel.swordholder.data.dao.Passage
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun PassageEditorViewModel.updatePassageTitleTransaction(newPassage: Passage) {
    passageRepository.update(newPassage)
    // firstOrNull gives null if the flow ends without a value, and then the book is left
    // unchanged.
    val book = bookRepository.getBookById(newPassage.bookId).firstOrNull()
    // A single-passage book carries the title of its passage.
    if (book != null && book.singlePassage) {
        bookRepository.updateBook(book.copy(bookName = newPassage.title))
    }
}
