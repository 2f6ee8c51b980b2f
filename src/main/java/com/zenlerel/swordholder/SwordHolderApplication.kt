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

val applicationContext: Context get() {
    // A non-null previewContext always takes precedence over the application instance.
    if (SwordHolderApplication.previewContext!=null){
        return SwordHolderApplication.previewContext!!
    }
    return SwordHolderApplication.instance
}
