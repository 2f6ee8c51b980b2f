/*
 * Room entity for the user table, whose userId SQLite assigns when it is left 0.
 */
package com.zenlerel.swordholder.data.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user")
data class User(
    @PrimaryKey(autoGenerate = true)
    val userId: Int = 0,
    val userName: String,
    val nickName: String,
    val password: String
) {
}
