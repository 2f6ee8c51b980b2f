/*
 * Shows each emitted string as a toast through the hosting activity.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context

import com.zenlerel.swordholder.ui.activity.BaseActivity

import kotlinx.coroutines.flow.FlowCollector

internal class ToastEventCollector(
    private val localContext: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // If the context is not a BaseActivity, the message is dropped without any error.
        val activity = localContext as? BaseActivity
        activity?.toast(value)
    }
}
