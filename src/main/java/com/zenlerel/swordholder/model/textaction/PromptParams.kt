/*
 * The common contract for request inputs that can be flattened into placeholder values.
 */
package com.zenlerel.swordholder.model.textaction

interface PromptParams {
    fun toMap(): Map<String, String>
}
