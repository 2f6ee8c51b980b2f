package com.zenlerel.swordholder.viewmodel

import androidx.compose.ui.graphics.vector.ImageVector

// Tab数据类
data class Tab(
    val id: Int = 0,
    val title: String = "",
    val icon: ImageVector // Uses ImageVector type
)
