package com.zenlerel.swordholder.model.textaction

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.TextFieldValue

/**
 * enabled defaults to true; executor maps one field value to another.
 */
data class TextAction(
    val actionName: String,
    val icon: ImageVector,
    val enabled: (TextFieldValue) -> Boolean = { true },
    val executor: TextFieldValue.() -> TextFieldValue
)
