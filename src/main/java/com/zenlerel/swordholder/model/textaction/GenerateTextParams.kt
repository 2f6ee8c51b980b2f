/*
 * Bundles the inputs for continuing a text, and toMap turns the six fields into a map keyed by
 * field name for ${key} substitution. StringSubstitutor leaves a placeholder unchanged when no key
 * matches it.
 */
package com.zenlerel.swordholder.model.textaction

class GenerateTextParams(
    val novelInfo: String,
    val previousChapters: String,
    val currentChapter: String,
    val writingRequirements: String,
    val contentRequirements: String,
    val continueContent: String
) : PromptParams {
    override fun toMap(): Map<String, String> = mapOf(
        "novelInfo" to novelInfo,
        "previousChapters" to previousChapters,
        "currentChapter" to currentChapter,
        "writingRequirements" to writingRequirements,
        "contentRequirements" to contentRequirements,
        "continueContent" to continueContent
    )
}
