package com.zenlerel.swordholder.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.ui.item.ConfigItemWidget
import com.zenlerel.swordholder.viewmodel.ConfigScreenViewModel

/**
 * The app settings: one ConfigItemWidget per item of the view model, showing the stored value (or
 * the item's default) and saving each change for the current user.
 */
@Composable
fun ConfigScreen(modifier: Modifier = Modifier, viewModel: ConfigScreenViewModel = viewModel()) {
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = stringResource(R.string.app_config),
            modifier = Modifier.padding(start = 20.dp, top = 15.dp, bottom = 10.dp),
            fontSize = 23.sp,
            color = MaterialTheme.colorScheme.onSurface
        )
        viewModel.configItems.forEach { configItem ->
            val stored by remember(configItem.key) {
                viewModel.getUserConfig(configItem.key, configItem.defaultValue)
            }.collectAsStateWithLifecycle(configItem.defaultValue)
            // The edited value is shown at once, without waiting for the store to hand it back.
            var edited by remember(configItem.key) { mutableStateOf<String?>(null) }
            ConfigItemWidget(
                modifier = Modifier.fillMaxWidth(),
                configItem = configItem,
                value = edited ?: stored,
                onValueChange = { item, value ->
                    edited = value
                    viewModel.setUserConfig(item, value)
                }
            )
        }
    }
}
