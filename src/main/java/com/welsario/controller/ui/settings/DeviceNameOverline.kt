package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * Overline of the device-name row; the row's headline is the name itself.
 */
@Composable
internal fun DeviceNameOverline() {
    Text(stringResource(R.string.system_device_name))
}
