/*
 * Holds the inputs for a commenting request, and toMap flattens them into a five-key string map,
 * the form Prompt.toMessageList takes to fill ${key} placeholders.
 */
package com.zenlerel.swordholder.model.textaction

class CommentParams(
    val novelInfo: String,
    val previousChapters: String,
    val currentChapter: String,
    val selectedParagraph: String,
    val question: String
) : PromptParams {
    override fun toMap(): Map<String, String> = mapOf(
        "novelInfo" to novelInfo,
        "previousChapters" to previousChapters,
        "currentChapter" to currentChapter,
        "selectedParagraph" to selectedParagraph,
        "question" to question
    )
}
