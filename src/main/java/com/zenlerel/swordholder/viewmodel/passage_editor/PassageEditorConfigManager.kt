/*
 * Defines the passage editor's settings and reads or writes their user values through
 * UserManager's shared config manager. The settings list is exposed read-only as a StateFlow.
 * Reads return a Flow that substitutes the supplied default whenever the stored value is null.
 * Writes suspend until the save finishes.
 */
package com.zenlerel.swordholder.viewmodel.passage_editor

import android.util.Log
import com.zenlerel.swordholder.model.config.ConfigItem
import com.zenlerel.swordholder.model.user.UserManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

class PassageEditorConfigManager {

    /**
     * The list is set only here, and nothing in this class emits a new one, so collectors of
     * configItem see only this list.
     */
    private var _configItems = MutableStateFlow(
        listOf(
            ConfigItem("showActionBarText", "checkbox", "显示操作栏文字", "true", "可以配置是否显示文本操作栏中按钮下方小文字。"),
            ConfigItem("actionBarAlwaysShow", "checkbox", "操作栏常驻", "false", "可以配置文本操作栏是否一直显示，如果关闭，文本操作栏将只在软键盘弹出时显示。"),
            ConfigItem("showCharCount", "checkbox", "开启字数统计", "true", "可以控制右上角的字数统计浮窗是否显示。"),
            ConfigItem("autoIndent", "checkbox", "自动缩进", "true", "选择此项后，换行时，将自动缩进，缩进数量为编辑前所在行的缩进数量。"),
            ConfigItem(),
        )
    );
    val configItem = _configItems.asStateFlow();

    // 直接返回Flow，不使用suspend函数
    fun getUserConfig(key: String, defaultValue: String): Flow<String> {
        // Null emissions from the store become defaultValue, so collectors always receive a
        // non-null String.
        return UserManager.instance.userConfigManager.getConfig(key, defaultValue)
            .map { it ?: defaultValue }
    }
    fun getUserConfig(configItem: ConfigItem): Flow<String> {
        // Same null fallback as the key-based overload, using the item's own key and defaultValue.
        return UserManager.instance.userConfigManager.getConfig(configItem.key, configItem.defaultValue)
            .map { it ?: configItem.defaultValue }
    }
    /**
     * A failure while saving is logged and rethrown, so callers know the value was not stored.
     */
    suspend fun setUserConfig(configItem: ConfigItem, value: String) {
        try {
            UserManager.instance.userConfigManager.saveConfig(configItem.key, value);
        } catch (ex: Throwable) {
            Log.e("PassageEditorViewModel", "setUserConfig error: $ex")
            throw ex
        }
    }
}
