package com.zenlerel.swordholder.data.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

// Volume（分卷）对应一本书（Book）中的某一卷，其下包含若干章节（Passage）。
// 例如：《搜神记》就是一本Book，上卷、中卷和下卷就是三卷Volume，包含在它们内部的各个章节，就是Passage。
// bookId指定volume所属的Book；order排序，用以指定Volume的顺序；name是Volume的名称。
@Entity(tableName = "volume")
data class Volume(
    @PrimaryKey(autoGenerate = true)
    val volumeId: Int = 0,
    val name: String,
    val order: Int,
    val bookId: Int,// 所属书籍id

    val extInfo: String = "",// 扩展信息

    // 用于存放对应小结的id，默认值-1。
    val summaryId: Int = -1,
    // summaryUse：是否使用相应的“小结”。默认不启用
    val summaryUse: Boolean = false, // false：不用该“小结”；true：要用该小结


)
