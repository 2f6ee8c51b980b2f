package com.zenlerel.swordholder.ui.item

import androidx.compose.ui.graphics.Color

/**
 * A pair of colors for a book's small icon button: ForeColor for the icon, BackColor behind it.
 */
data class BookColorModel(
    val ForeColor: Color,
    val BackColor: Color,
)
