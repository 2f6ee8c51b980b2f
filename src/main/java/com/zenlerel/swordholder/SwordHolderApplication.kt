package com.zenlerel.swordholder

import android.app.Application
import android.content.Context

import com.github.boybeak.skbglobal.SoftKeyboardGlobal

class SwordHolderApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Set first in onCreate so applicationContext can be read from here on; reading
        // instance before this throws.
        instance = this

        SoftKeyboardGlobal.install(this, false)
    }

    companion object {
        lateinit var instance: SwordHolderApplication
            private set

        var previewContext: Context? = null
    }
}
