/*
 * Two ways to show a progress value: as a percentage or as a number.
 */
package com.zenlerel.swordholder.ui.widget

enum class ProgressMode { Percentage, Number }
