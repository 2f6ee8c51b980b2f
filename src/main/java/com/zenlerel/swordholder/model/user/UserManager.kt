package com.zenlerel.swordholder.model.user

import android.content.Context
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zenlerel.swordholder.applicationContext
import com.zenlerel.swordholder.data.AppDatabase
import com.zenlerel.swordholder.data.dao.User
import com.zenlerel.swordholder.data.repository.UserRepository
import com.zenlerel.swordholder.model.config.ConfigManager
import com.zenlerel.swordholder.tools.toMD5
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class UserManager private constructor(
    private val appDatabase: AppDatabase,
    private val context: Context
) {
    private fun getUserRepository() = UserRepository(appDatabase)

    // 内部维护的 User，确保始终有一个值
    @Volatile
    private var _currentUser: User = DEFAULT_USER

    private val _currentUserFlow = MutableStateFlow(_currentUser)
    val currentUserFlow: StateFlow<User> = _currentUserFlow

    val currentUser: User
        get() = _currentUser

    val currentUserId: Int
        get() = currentUser.userId

    @Volatile
    private var _userConfigManager: ConfigManager? = null
    @Volatile
    private var lastConfigUserId: Int = -1
    // One DataStore per file: a user who logs in again gets the manager made for them before
    private val configManagers = HashMap<Int, ConfigManager>()

    suspend fun login(userName: String, password: String): User? {
        getUserRepository().getUserByUserName(userName).first()?.let {
            if (validatePassword(password, it.password)) {
                this._currentUser = it
                this._currentUserFlow.value = it
                return it
            }
        }
        return null
    }

    val userConfigManager: ConfigManager get() {
        // Check if the cached manager is still valid for the current user
        if (_userConfigManager != null && lastConfigUserId == currentUserId) {
            return _userConfigManager!!
        }
        synchronized(this) { // Synchronize updates
            // Double-check after acquiring lock
            if (lastConfigUserId != currentUserId) {
                 // The file is produced lazily, so bind it to the user it was created for
                 val configUserId = currentUserId
                 _userConfigManager = configManagers.getOrPut(configUserId) {
                     // Use a separate DataStore file for each user
                     val dataStore = PreferenceDataStoreFactory.create(
                         produceFile = { this.context.preferencesDataStoreFile(DATA_STORE_PREFIX + configUserId) }
                     )
                     ConfigManager(dataStore)
                 }
                 // Published after the manager, so the unlocked check never pairs this id with the
                 // previous user's manager
                 lastConfigUserId = configUserId
            }
            // Should be initialized by now
            return _userConfigManager!!
        }
    }

    private fun validatePassword(inputPassword: String, storedPassword: String): Boolean {
        if (storedPassword.isEmpty()) return inputPassword.isEmpty()
        return inputPassword.toMD5() == storedPassword
    }

    companion object {
        private const val DATA_STORE_PREFIX = "sh_user_"
        // 游客用户，作为初始状态，其 userId 为 0
        private val DEFAULT_USER = User(userId = 0, userName = "guest", nickName = "游客", password = "")

        // 延迟初始化
        val instance: UserManager by lazy {
            UserManager(
                AppDatabase.getInstance(applicationContext),
                applicationContext
            )
        }

    }
}
