/*
 * Describes the AI text actions on offer: each AiAction pairs a display label, the Prompt whose
 * templates get filled and an AiActionType, and its toString gives just the label. getAiActionList
 * builds a new three-entry list on every call.
 */
package com.zenlerel.swordholder.model.textaction

import com.zenlerel.swordholder.model.prompt.Prompt
import com.zenlerel.swordholder.model.prompt.PROMPT_COMMENT
import com.zenlerel.swordholder.model.prompt.PROMPT_REWRITE
import com.zenlerel.swordholder.model.prompt.PROMPT_WRITE

class AiAction(val name: String, val prompt: Prompt, val type: AiActionType) {
    override fun toString(): String {
        return name
    }
}

fun getAiActionList(): List<AiAction> = listOf(
    AiAction("续写文本", PROMPT_WRITE, AiActionType.GENERATE_TEXT),
    AiAction("润色文本", PROMPT_REWRITE, AiActionType.REWRITE_TEXT),
    AiAction("提问评价", PROMPT_COMMENT, AiActionType.COMMENT)
)
