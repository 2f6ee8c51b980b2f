/*
 * Inputs for rewriting a paragraph, shaped like GenerateTextParams except that paragraph takes the
 * place of contentRequirements, so toMap yields the key "paragraph" instead.
 */
package com.zenlerel.swordholder.model.textaction

class RewriteTextParams(
    val novelInfo: String,
    val previousChapters: String,
    val currentChapter: String,
    val writingRequirements: String,
    val paragraph: String,
    val continueContent: String
) : PromptParams {
    override fun toMap(): Map<String, String> = mapOf(
        "novelInfo" to novelInfo,
        "previousChapters" to previousChapters,
        "currentChapter" to currentChapter,
        "writingRequirements" to writingRequirements,
        "paragraph" to paragraph,
        "continueContent" to continueContent
    )
}
