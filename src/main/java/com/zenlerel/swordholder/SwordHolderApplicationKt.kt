@file:JvmName("SwordHolderApplicationKt")

package com.zenlerel.swordholder

import android.content.Context

val applicationContext: Context get() {
    // A non-null previewContext always takes precedence over the application instance.
    if (SwordHolderApplication.previewContext!=null){
        return SwordHolderApplication.previewContext!!
    }
    return SwordHolderApplication.instance
}
