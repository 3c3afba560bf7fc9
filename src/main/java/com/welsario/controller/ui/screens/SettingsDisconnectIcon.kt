package com.welsario.controller.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

// Icon of the disconnect action in the settings tab's top bar
@Composable
internal fun SettingsDisconnectIcon() {
    Icon(Icons.Default.BluetoothDisabled, stringResource(R.string.devices_disconnect))
}
