/*
 * Row of the book table: bookId 0 lets Room generate the key on insert, both timestamps default to
 * creation time, and lastBrowsePassageId -1 equals MIGRATION_1_2's default.
 */
package com.zenlerel.swordholder.data.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "book")
data class Book(
    @PrimaryKey(autoGenerate = true)
    val bookId: Int = 0,
    val bookName: String = "",
    val bookImageSrc: String = "",
    val bookDescription: String = "",
    val bookOrder: Int = 0,
    val bookExtInfo: String = "",
    val charCount: Int = 0,
    val singlePassage: Boolean = false,
    val createTime: Long = System.currentTimeMillis(),
    val lastUpdateTime: Long = System.currentTimeMillis(),
    val lastBrowsePassageId: Int = -1,
)
