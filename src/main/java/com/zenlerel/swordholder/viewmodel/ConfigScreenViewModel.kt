/*
 * Holds a fixed list of settings for the config screen and reads or writes each setting by its key
 * through the shared user config manager. Reads come back as a Flow, and writes run in
 * viewModelScope, so a save still pending is cancelled if the view model is cleared.
 */
package com.zenlerel.swordholder.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.zenlerel.swordholder.aitool.Constants
import com.zenlerel.swordholder.model.config.ConfigItem
import com.zenlerel.swordholder.model.user.UserManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ConfigScreenViewModel() : BaseViewModel() {

    /**
     * Each item's key is the storage key passed to saveConfig. Every value is kept as a string, so
     * the checkbox default is the text "true".
     */
    private var _items = mutableListOf(
        ConfigItem(
            key = "deepseekModelUrl",
            type = "textInput",
            name = "模型地址",
            defaultValue = Constants.DEEPSEEK_API_URL,
            description = "可在此配置大模型地址。"
        ),
        ConfigItem(
            key = "deepseekApiKey",
            type = "textInput",
            name = "API Key",
            defaultValue = "",
            description = "可在此配置大模型API Key。"
        ),
        ConfigItem(
            key = "deepseekDeepThought",
            type = "checkbox",
            name = "深度思考",
            defaultValue = "true",
            description = "可以配置是否开启深度思考功能。"
        )
    )

    val configItems: List<ConfigItem>
        get() = _items

    fun getUserConfig(key: String, defaultValue: String): Flow<String> {
        val userManager = UserManager.instance
        // If nothing is stored, null maps to defaultValue, so collectors always receive a non-null
        // String.
        return userManager.userConfigManager.getConfig(key, defaultValue).map { it ?: defaultValue }
    }

    fun setUserConfig(configItem: ConfigItem, value: String) {
        viewModelScope.launch {
            try {
                val userManager = UserManager.instance
                userManager.userConfigManager.saveConfig(configItem.key, value)
            } catch (e: Throwable) {
                Log.e("ConfigScreenViewModel", "setUserConfig: ${e.message}")
            }
        }
    }

}
