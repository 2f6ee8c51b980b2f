package com.zenlerel.swordholder.aitool

import com.zenlerel.swordholder.model.user.UserManager

import kotlinx.coroutines.flow.firstOrNull

/**
 * Throws with a user-facing message if no API key or no http(s) model URL is configured.
 */
suspend fun createAiTask(name:String):PromptTask{
    val apiKey = UserManager.instance.userConfigManager.getConfig("deepseekApiKey", "").firstOrNull() ?: ""
    if (apiKey.isEmpty()) {
        throw Exception("功能暂不可用，请在[我的]->[应用配置]中配置DeepSeek API Key")
    }
    val url = UserManager.instance.userConfigManager.getConfig("deepseekModelUrl", Constants.DEEPSEEK_API_URL).firstOrNull() ?: Constants.DEEPSEEK_API_URL
    if (!url.matches("^https?://.+".toRegex())){
        throw Exception("功能暂不可用，请在[我的]->[应用配置]中配置格式正确的模型地址。")
    }
    val llmApi = DeepSeekApi(apiKey,deepseekModel =  "deepseek-reasoner", url)
    // 64000 replaces the 12800 default from AbstractLlmApi.
    llmApi.maxTokens = 64000
    val promptTask = PromptTask(name, llmApi)
    return promptTask
}
