/*
 * Wraps the BookDao taken from UserDatabase and passes each call straight through, so callers
 * depend on the repository instead of on the DAO. Reads come back as Flows and writes as suspend
 * functions.
 */
package com.zenlerel.swordholder.data.repository

import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.BookDao
import kotlinx.coroutines.flow.Flow

class BookRepository(val database: UserDatabase) {
    private val bookDao: BookDao = database.bookDao()

    fun getBookById(bookId: Int): Flow<Book?> = bookDao.getBookById(bookId)

    fun getAllBooks(): Flow<List<Book>> = bookDao.getAllBooks()

    suspend fun addBook(book: Book): Long = bookDao.addBook(book)

    suspend fun updateBook(book: Book) = bookDao.updateBook(book)

    suspend fun deleteBook(book: Book) = bookDao.deleteBook(book)

    suspend fun deleteBookById(bookId: Int) = bookDao.deleteBookById(bookId)

    suspend fun updateLastBrowsePassageId(bookId: Int, passageId: Int) = bookDao.updateLastBrowsePassageId(bookId, passageId)

    suspend fun updateCharCount(bookId: Int, charCount: Int) = bookDao.updateCharCount(bookId, charCount)

    /**
     * lastUpdateTime defaults to the current wall-clock time in milliseconds since the epoch, read
     * when the call is made; pass a value to store any other time.
     */
    suspend fun updateLastUpdateTime(bookId: Int, lastUpdateTime: Long = System.currentTimeMillis()) = bookDao.updateLastUpdateTime(bookId, lastUpdateTime)

}
