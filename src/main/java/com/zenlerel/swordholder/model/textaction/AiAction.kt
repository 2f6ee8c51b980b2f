package com.zenlerel.swordholder.model.textaction

import com.zenlerel.swordholder.model.prompt.Prompt

class AiAction(val name: String, val prompt: Prompt, val type: AiActionType) {
    /**
     * Only the name is returned, so any string rendering shows the label.
     */
    override fun toString(): String {
        return name
    }
}
