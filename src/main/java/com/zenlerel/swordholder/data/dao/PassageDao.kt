/*
 * Declares the Room queries over the passage table, which Room implements at build time. Reads
 * return Flows that emit again whenever the table changes, so callers observe results rather than
 * fetch them once, and writes are suspend functions to be called from a coroutine. Passages are
 * grouped by bookId and volumeId and ranked within a volume by the order column. Several queries
 * pick the first or last passage by that rank, or the nearest neighbour of a given rank.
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
interface PassageDao {
    /**
     * Returns passages of every volume in the book, in no set order since the query has no ORDER
     * BY.
     */
    @Query("SELECT * FROM passage WHERE bookId = :bookId")
    fun getPassagesByBookId(bookId: Int): Flow<List<Passage>>

    @Query("SELECT * FROM passage WHERE bookId = :bookId AND volumeId = :volumeId")
    fun getPassagesByBookIdAndVolumeId(bookId: Int, volumeId: Int): Flow<List<Passage>>

    @Query("SELECT * FROM passage WHERE passageId = :passageId")
    fun getPassageById(passageId: Int): Flow<Passage>

    @Query("SELECT * FROM passage")
    fun getAllPassages(): Flow<List<Passage>>

    /**
     * The subquery finds the smallest order in the volume and the outer query keeps rows with that
     * value. In an empty volume MIN yields NULL, no row matches and null is emitted. If two
     * passages share that order, Room emits only one of them.
     */
    @Query("SELECT * FROM passage WHERE bookId = :bookId AND volumeId = :volumeId AND `order` = (SELECT MIN(`order`) FROM passage WHERE bookId = :bookId AND volumeId = :volumeId)")
    fun getFirstPassageByBookIdAndVolumeId(bookId: Int, volumeId: Int): Flow<Passage?>

    @Query("SELECT * FROM passage WHERE bookId = :bookId AND volumeId = :volumeId AND `order` = (SELECT MAX(`order`) FROM passage WHERE bookId = :bookId AND volumeId = :volumeId)")
    fun getLastPassageByBookIdAndVolumeId(bookId: Int, volumeId: Int): Flow<Passage?>

    /**
     * These order queries filter by volumeId alone, without bookId. Passing exclude skips one
     * passage, such as one being moved; the default of -1 skips nothing unless some passage has id
     * -1. They emit null when no other passage is in the volume.
     */
    @Query("SELECT * FROM passage WHERE volumeId = :volumeId AND passageId != :exclude AND `order` = (SELECT MAX(`order`) FROM passage WHERE volumeId = :volumeId AND passageId != :exclude)")
    fun getPassageWithMaxOrderInVolume(volumeId: Int, exclude: Int = -1): Flow<Passage?>

    @Query("SELECT * FROM passage WHERE volumeId = :volumeId AND passageId != :exclude AND `order` = (SELECT MIN(`order`) FROM passage WHERE volumeId = :volumeId AND passageId != :exclude)")
    fun getPassageWithMinOrderInVolume(volumeId: Int, exclude: Int = -1): Flow<Passage?>

    /**
     * With orders 1, 3 and 5 in a volume and order = 3, this emits the passage at 5. With order =
     * 5 nothing is larger, so null is emitted.
     */
    @Query("SELECT * FROM passage WHERE volumeId = :volumeId AND passageId != :exclude AND `order` > :order AND `order` = (SELECT MIN(`order`) FROM passage WHERE volumeId = :volumeId AND `order` > :order AND passageId != :exclude)")
    fun getFirstPassageAfterOrderInVolume(volumeId: Int, order: Int, exclude: Int = -1): Flow<Passage?>

    /**
     * With orders 1, 3 and 5 and order = 3, this emits the passage at 1. The exclude filter is in
     * both the outer query and the subquery, so a skipped passage cannot set the bound.
     */
    @Query("SELECT * FROM passage WHERE volumeId = :volumeId AND passageId != :exclude AND `order` < :order AND `order` = (SELECT MAX(`order`) FROM passage WHERE volumeId = :volumeId AND `order` < :order AND passageId != :exclude)")
    fun getLastPassageBeforeOrderInVolume(volumeId: Int, order: Int, exclude: Int = -1): Flow<Passage?>

    /**
     * ABORT makes a primary key clash throw instead of replacing the row; the result is the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(passage: Passage): Long

    @Update
    suspend fun update(passage: Passage)

    @Delete
    suspend fun delete(passage: Passage)

    @Query("DELETE FROM passage WHERE passageId = :passageId")
    suspend fun deleteById(passageId: Int)

    @Query("DELETE FROM passage WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: Int)

    /**
     * Emits 0 for a book with no passages.
     */
    @Query("SELECT COUNT(*) FROM passage WHERE bookId = :bookId")
    fun getPassageCountByBookId(bookId: Int): Flow<Int>
}
