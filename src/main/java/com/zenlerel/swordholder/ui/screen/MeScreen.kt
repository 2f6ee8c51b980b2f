package com.zenlerel.swordholder.ui.screen

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.ui.activity.ConfigActivity

/**
 * The 我的 tab: its one entry opens the app settings in ConfigActivity.
 */
@Composable
fun MeScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(modifier = modifier) {
        Text(
            text = stringResource(R.string.app_config),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { context.startActivity(Intent(context, ConfigActivity::class.java)) }
                .padding(20.dp),
            fontSize = 18.sp,
            color = MaterialTheme.colorScheme.onSurface
        )
        HorizontalDivider()
    }
}
