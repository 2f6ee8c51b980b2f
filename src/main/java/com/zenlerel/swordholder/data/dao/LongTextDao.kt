/*
 * Gives create, read, update and delete access to longtext rows. Reads are Flows that re-emit when
 * the table changes, and writes suspend.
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
interface LongTextDao {
    @Query("SELECT * FROM longtext WHERE textId = :textId")
    fun getTextById(textId: Int): Flow<LongText>

    @Query("SELECT * FROM longtext")
    fun getAllTexts(): Flow<List<LongText>>

    /**
     * REPLACE overwrites any row with the same textId. The returned Long is the id of the inserted
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(longText: LongText): Long

    @Update
    suspend fun update(longText: LongText)

    @Delete
    suspend fun delete(longText: LongText)

    @Query("DELETE FROM longtext WHERE textId = :textId")
    suspend fun deleteById(textId: Int)
}
