/*
 * Room access to the volume table. Volumes are listed per book sorted by order, and are written
 * with suspend calls from a coroutine.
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
interface VolumeDao {
    /**
     * The ascending sort puts the volume with the smallest order first; a book without volumes
     * emits an empty list.
     */
    @Query("SELECT * FROM volume WHERE bookId = :bookId ORDER BY `order` ASC")
    fun getVolumeByBookId(bookId: Int): Flow<List<Volume>>

    @Query("SELECT * FROM volume WHERE volumeId = :volumeId")
    fun getVolumeById(volumeId: Int): Flow<Volume>

    @Query("SELECT * FROM volume")
    fun getAllVolumes(): Flow<List<Volume>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(volume: Volume): Long

    @Update
    suspend fun update(volume: Volume)

    @Delete
    suspend fun delete(volume: Volume)

    @Query("DELETE FROM volume WHERE volumeId = :volumeId")
    suspend fun deleteById(volumeId: Int)

    /**
     * Removes every volume whose bookId matches, with no error when none match.
     */
    @Query("DELETE FROM volume WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: Int)

}
