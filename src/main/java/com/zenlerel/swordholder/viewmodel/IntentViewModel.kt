@file:JvmName("IntentViewModelFactoryKt")

package com.zenlerel.swordholder.viewmodel

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The instance is keyed by T's class in the owner's store. A later call with another intent
 * returns the existing instance, and the factory is not used.
 */
@Composable
inline fun <reified T : ViewModel> intentViewModel(intent: Intent): T {
    val factory = IntentViewModelFactory(intent)
    val owner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // When the owner provides default creation extras, they are passed on; otherwise the extras
    // are empty.
    val defaultExtras: CreationExtras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(T::class, owner, factory = factory, extras = defaultExtras)
}
