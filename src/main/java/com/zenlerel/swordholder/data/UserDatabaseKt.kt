@file:JvmName("UserDatabaseKt")

package com.zenlerel.swordholder.data

import com.zenlerel.swordholder.getApplicationContext
import com.zenlerel.swordholder.model.user.UserManager

/**
 * Raising this requires a matching Migration in UserDatabase.getInstance.
 */
const val userDatabaseVersion = 5

// 辅助函数
fun getUserDb(): UserDatabase =
    UserDatabase.getInstance(getApplicationContext(), UserManager.getInstance().getCurrentUserId().toString())
