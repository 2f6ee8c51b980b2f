@file:JvmName("UserDatabaseKt")

package com.zenlerel.swordholder.data

import com.zenlerel.swordholder.applicationContext
import com.zenlerel.swordholder.model.user.UserManager

/**
 * Raising this requires a matching Migration in UserDatabase.getInstance.
 */
const val userDatabaseVersion = 5

// 辅助函数
val userDb: UserDatabase get() =
    UserDatabase.getInstance(applicationContext, UserManager.instance.currentUserId.toString())
