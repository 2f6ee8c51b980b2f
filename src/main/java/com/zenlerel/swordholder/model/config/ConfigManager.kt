/*
 * Wraps a Preferences DataStore to read, write, delete and clear string settings by key. Reads
 * return a Flow that emits again on each change, while getConfigSync blocks the calling thread for
 * the first value. Writes, removals and clearing run as suspending edits.
 */
package com.zenlerel.swordholder.model.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

// 扩展属性，方便在 Context 中获取 DataStore 实例
private val Context.appDataStore by preferencesDataStore(name = "app_config")

class ConfigManager(private val dataStore: DataStore<Preferences>) {
    companion object {
        fun getAppConfig(context: Context): ConfigManager {
            // Instances built here all use the store named app_config, held by the Context
            // delegate above.
            return ConfigManager(context.appDataStore)
        }
    }
    // 读取配置 (异步 Flow)
    fun getConfig(key: String, default: String? = null): Flow<String?> {
        // A missing key yields default, so a null default emits null.
        return dataStore.data.map { preferences ->
            preferences[stringPreferencesKey(key)] ?: default
        }
    }

    // 保存配置
    suspend fun saveConfig(key: String, value: String) {
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey(key)] = value
        }
    }

    // 删除配置
    suspend fun removeConfig(key: String) {
        dataStore.edit { preferences ->
            preferences.remove(stringPreferencesKey(key))
        }
    }

    // （可选）同步读取（阻塞读取，慎用）
    fun getConfigSync(key: String, default: String?): String? {
        return runBlocking {
            // first() takes the current stored value and stops collecting, so the blocking call
            // can return.
            getConfig(key, default).first()
        }
    }

    suspend fun clearAll() {
        dataStore.edit { it.clear() }
    }
}
