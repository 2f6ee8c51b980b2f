/*
 * Row of the passage table. passageId 0 lets Room generate the key, the other four ids default to
 * -1, and charCount 0 equals MIGRATION_3_4's default.
 */
package com.zenlerel.swordholder.data.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "passage")
data class Passage(
    @PrimaryKey(autoGenerate = true)
    val passageId: Int = 0,
    val contentId: Int = -1,
    val simpleContentId: Int = -1,
    val bookId: Int = -1,
    val title: String = "",
    val volumeId: Int = -1,
    val passageExtInfo: String = "",
    val order: Int = 0,
    val createTime: Long = System.currentTimeMillis(),
    val lastEditTime: Long = System.currentTimeMillis(),
    val charCount: Int = 0
)
