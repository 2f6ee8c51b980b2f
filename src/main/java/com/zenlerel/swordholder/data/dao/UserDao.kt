/*
 * Room queries and writes for the user table; reads are Flows that re-emit on table changes, and
 * writes are suspend functions.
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
interface UserDao {
    /**
     * Throws on a duplicate userId instead of replacing the row, and returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun addUser(user: User): Long

    /**
     * Emits null when no user has that name; if several share it, only one row is emitted.
     */
    @Query("SELECT * FROM user WHERE userName = :userName")
    fun getUserByUserName(userName: String): Flow<User?>

    @Query("SELECT * FROM user WHERE userId = :userId")
    fun getUserById(userId: Int): Flow<User?>

    @Query("SELECT * FROM user")
    fun getAllUsers(): Flow<List<User>>

    @Update
    suspend fun updateUser(user: User)

    @Delete
    suspend fun deleteUser(user: User)

    @Query("DELETE FROM user WHERE userId = :userId")
    suspend fun deleteUserById(userId: Int)
}
