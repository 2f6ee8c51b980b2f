/*
 * Reads and writes book rows. Queries return a Flow that Room re-emits whenever the table changes,
 * while writes are suspend functions. getAllBooks sorts by bookOrder, ascending.
 */
package com.zenlerel.swordholder.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    @Query("SELECT * FROM book WHERE bookId = :bookId")
    fun getBookById(bookId: Int): Flow<Book>

    @Query("SELECT * FROM book ORDER BY bookOrder")
    fun getAllBooks(): Flow<List<Book>>

    /**
     * With REPLACE, a book whose bookId already exists replaces that row. The returned Long is the
     * row id, which is newly generated when bookId is 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addBook(book: Book): Long

    @Update
    suspend fun updateBook(book: Book)

    @Delete
    suspend fun deleteBook(book: Book)

    @Query("DELETE FROM book WHERE bookId = :bookId")
    suspend fun deleteBookById(bookId: Int)

    /**
     * This and the next two updates change a single column, so the rest of the row keeps its
     * stored values.
     */
    @Query("UPDATE book SET lastUpdateTime=:lastUpdateTime WHERE bookId = :bookId")
    suspend fun updateLastUpdateTime(bookId: Int, lastUpdateTime: Long)

    @Query("UPDATE book SET charCount=:charCount WHERE bookId = :bookId")
    suspend fun updateCharCount(bookId: Int, charCount: Int)

    @Query("UPDATE book SET lastBrowsePassageId=:passageId WHERE bookId = :bookId")
    suspend fun updateLastBrowsePassageId(bookId: Int, passageId: Int)
}
