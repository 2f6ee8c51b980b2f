/*
 * Gives each screen activity a shared Compose setup. onCreate turns on edge-to-edge drawing, wraps
 * the content in the app theme and a full-size Scaffold, and passes the scaffold's inner padding
 * to the subclass's ActivityContentScreen. Subclasses supply only that composable, and toast shows
 * short messages from any thread.
 */
package com.zenlerel.swordholder.ui.activity

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenlerel.swordholder.ui.theme.SwordHolderTheme

abstract class BaseActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SwordHolderTheme {
                // innerPadding holds the system-bar insets that edge-to-edge drawing no longer
                // reserves, and passing it on keeps content out from under the bars.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    ActivityContentScreen(Modifier.padding(innerPadding))
                }
            }
        }
    }

    @Composable
    abstract fun ActivityContentScreen (modifier: Modifier)

    fun toast(message: String) {
        // Toast must be shown on the main thread, so this lets background coroutines call toast.
        runOnUiThread {
            Toast.makeText(this@BaseActivity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
