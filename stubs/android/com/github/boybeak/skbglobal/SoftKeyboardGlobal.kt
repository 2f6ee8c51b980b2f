// A stand-in for the soft keyboard library com.github.boybeak:skbglobal (SoftKeyboardGlobal), which
// Maven Central does not serve. It offers only what this app calls: install, and adding and
// removing a callback. It watches the IME insets of each activity's window and tells the
// callbacks when the soft keyboard opens, closes or changes height (heights in pixels).
package com.github.boybeak.skbglobal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.CopyOnWriteArrayList

object SoftKeyboardGlobal {

    interface SoftKeyboardCallback {
        fun onOpen(height: Int)
        fun onClose()
        fun onHeightChanged(height: Int)
    }

    private val callbacks = CopyOnWriteArrayList<SoftKeyboardCallback>()

    // Keyboard state last seen: open flag and height.
    private var isOpen = false
    private var height = 0

    /**
     * The flag is accepted and not used by this stand-in.
     */
    fun install(application: Application, debug: Boolean) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val decorView = activity.window.decorView
                ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
                    onImeInsets(insets)
                    // The window's own handling of the insets goes on as before.
                    ViewCompat.onApplyWindowInsets(view, insets)
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun addSoftKeyboardCallback(callback: SoftKeyboardCallback) {
        callbacks.addIfAbsent(callback)
    }

    fun removeSoftKeyboardCallback(callback: SoftKeyboardCallback) {
        callbacks.remove(callback)
    }

    private fun onImeInsets(insets: WindowInsetsCompat) {
        val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
        val imeHeight = if (visible) insets.getInsets(WindowInsetsCompat.Type.ime()).bottom else 0
        if (visible != isOpen) {
            isOpen = visible
            callbacks.forEach { if (visible) it.onOpen(imeHeight) else it.onClose() }
        }
        if (imeHeight != height) {
            height = imeHeight
            callbacks.forEach { it.onHeightChanged(imeHeight) }
        }
    }
}
