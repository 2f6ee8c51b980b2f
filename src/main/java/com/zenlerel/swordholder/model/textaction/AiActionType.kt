/*
 * The kinds of AI action: continuing text, rewriting it, or commenting on it.
 */
package com.zenlerel.swordholder.model.textaction

enum class AiActionType {
    GENERATE_TEXT,
    REWRITE_TEXT,
    COMMENT
}
