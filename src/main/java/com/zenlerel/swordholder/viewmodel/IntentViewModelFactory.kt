/*
 * Builds view models that can receive the launching Intent. A BaseViewModel subclass is built by
 * reflection through a public constructor that takes an Intent. Any other class, or a subclass
 * without that constructor, falls back to the no-argument constructor. intentViewModel attaches
 * this factory to the current ViewModelStoreOwner, so a view model already stored for the type is
 * reused and the factory runs only on the first request.
 */
package com.zenlerel.swordholder.viewmodel

import android.content.Intent
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.lang.reflect.InvocationTargetException

class IntentViewModelFactory(private val intent: Intent?) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            // Example: MainScreenViewModel has only a no-argument constructor, so getConstructor
            // throws NoSuchMethodException here. The exception is logged and the fallback below
            // builds the view model.
            if (BaseViewModel::class.java.isAssignableFrom(modelClass)) {
                return modelClass.getConstructor(Intent::class.java).newInstance(intent)
            }
        } catch (e: NoSuchMethodException) {
            Log.e(
                "IntentViewModelFactory",
                "ViewModel constructor with Intent parameter not found: ${e.message}"
            )
        } catch (e: InstantiationException) {
            Log.e("IntentViewModelFactory", "Error instantiating ViewModel: ${e.message}")
        } catch (e: IllegalAccessException) {
            Log.e("IntentViewModelFactory", "Illegal access to ViewModel constructor: ${e.message}")
        } catch (e: InvocationTargetException) {
            Log.e(
                "IntentViewModelFactory",
                "Exception thrown by ViewModel constructor: ${e.message}"
            )
            // If the Intent constructor itself threw, the error is rethrown instead of retrying
            // with the no-argument constructor.
            throw RuntimeException(
                "Failed to create ViewModel due to constructor exception",
                e
            )
        }

        try {
            return modelClass.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            Log.e(
                "IntentViewModelFactory",
                "Error creating ViewModel with default constructor: ${e.message}"
            )
            throw RuntimeException("Failed to create ViewModel", e)
        }
    }
}

@Composable
inline fun <reified T : ViewModel> intentViewModel(intent: Intent): T {
    val factory = IntentViewModelFactory(intent)
    val owner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Owners that provide a default factory pass their creation extras along; other owners get
    // empty extras.
    val defaultExtras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(T::class, owner, factory = factory, extras = defaultExtras)
}
