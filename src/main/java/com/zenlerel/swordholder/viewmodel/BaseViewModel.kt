/*
 * Gives view models typed read access to an optional Intent's extras. Each getter returns the
 * caller's default when the intent or the key is missing.
 */
package com.zenlerel.swordholder.viewmodel

import android.content.Intent
import android.os.Parcelable
import androidx.lifecycle.ViewModel

/**
 * intent is null when a subclass is built through a no-argument constructor, so every getter must
 * handle a missing intent.
 */
open class BaseViewModel(protected val intent: Intent? = null) : ViewModel() {

    fun getStringExtra(key: String, defaultValue: String = ""): String {
        // getStringExtra returns null for an absent key, so the elvis covers both a null intent
        // and a missing key.
        return intent?.getStringExtra(key) ?: defaultValue
    }

    fun getIntExtra(key: String, defaultValue: Int = 0): Int {
        // For primitive extras, Intent already returns defaultValue for an absent key, so the
        // elvis only handles a null intent.
        return intent?.getIntExtra(key, defaultValue) ?: defaultValue
    }

    fun getBooleanExtra(key: String, defaultValue: Boolean = false): Boolean {
        return intent?.getBooleanExtra(key, defaultValue) ?: defaultValue
    }

    fun getLongExtra(key: String, defaultValue: Long = 0L): Long {
        return intent?.getLongExtra(key, defaultValue) ?: defaultValue
    }

    fun getFloatExtra(key: String, defaultValue: Float = 0f): Float {
        return intent?.getFloatExtra(key, defaultValue) ?: defaultValue
    }

    fun getDoubleExtra(key: String, defaultValue: Double = 0.0): Double {
        return intent?.getDoubleExtra(key, defaultValue) ?: defaultValue
    }

    @Suppress("UNCHECKED_CAST")
    fun <T>  getSerializableExtra(key: String, clazz: Class<T>): T? {
        return intent?.getSerializableExtra(key) as T?
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun <T>  getParcelableExtra(key: String, clazz: Class<T>): T? {
        return intent?.getParcelableExtra<Parcelable>(key) as T?
    }
}
