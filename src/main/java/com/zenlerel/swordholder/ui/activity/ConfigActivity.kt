/*
 * Shows ConfigScreen inside the shared scaffold, adding imePadding so the on-screen keyboard does
 * not cover its input fields.
 */
package com.zenlerel.swordholder.ui.activity

import android.os.Bundle
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenlerel.swordholder.ui.screen.ConfigScreen

class ConfigActivity : BaseActivity() {

    /**
     * Adds nothing to the base setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    @Composable
    override fun ActivityContentScreen(modifier: Modifier) {

        ConfigScreen (
            modifier = modifier.imePadding(),
        )
    }
}
