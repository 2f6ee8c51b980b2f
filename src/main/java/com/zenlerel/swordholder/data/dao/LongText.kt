/*
 * Row of the longtext table; textId 0 lets Room generate the key.
 */
package com.zenlerel.swordholder.data.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "longtext")
data class LongText(
    @PrimaryKey(autoGenerate = true)
    val textId: Int = 0,
    val content: String = ""
)
