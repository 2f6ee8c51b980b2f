package com.zenlerel.swordholder.model.prompt

import com.zenlerel.swordholder.aitool.Message
import org.apache.commons.text.StringSubstitutor

/**
 * Message order follows templates; StringSubstitutor leaves placeholders without a matching key
 * unchanged.
 */
data class Prompt(
    val templates: List<Pair<String, String>>
) {
    // Builds one message per (role, template) pair, filling ${key} placeholders from params
    fun toMessageList(params: Map<String, String>) = templates.map { (role, content) ->
        Message(role, StringSubstitutor.replace(content, params))
    }
}
