/*
 * Passes user lookups and edits straight to the UserDao obtained from AppDatabase, keeping Flow
 * reads and suspend writes as the DAO defines them.
 */
package com.zenlerel.swordholder.data.repository

import com.zenlerel.swordholder.data.AppDatabase
import com.zenlerel.swordholder.data.dao.User
import com.zenlerel.swordholder.data.dao.UserDao
import kotlinx.coroutines.flow.Flow

class UserRepository(val database: AppDatabase) {
    private val userDao: UserDao = database.userDao()

    fun getUserById(userId: Int): Flow<User?> = userDao.getUserById(userId)

    fun getUserByUserName(userName: String): Flow<User?> = userDao.getUserByUserName(userName)

    fun getAllUsers(): Flow<List<User>> = userDao.getAllUsers()

    /**
     * Returns the new row id; a duplicate userId throws because the DAO aborts on conflict.
     */
    suspend fun addUser(user: User): Long = userDao.addUser(user)

    suspend fun updateUser(user: User) = userDao.updateUser(user)

    suspend fun deleteUser(user: User) = userDao.deleteUser(user)

    suspend fun deleteUserById(userId: Int) = userDao.deleteUserById(userId)

}
