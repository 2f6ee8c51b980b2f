/*
 * Holds one process-wide Room database for the User table. getInstance builds it on first use and
 * returns that same object to every later caller.
 */
package com.zenlerel.swordholder.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.zenlerel.swordholder.data.dao.User
import com.zenlerel.swordholder.data.dao.UserDao

@Database(entities = [User::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // INSTANCE is checked again inside synchronized, so threads that race on the first
            // call still build only one database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context,
                    AppDatabase::class.java,
                    "sh_public.db"
                )
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
