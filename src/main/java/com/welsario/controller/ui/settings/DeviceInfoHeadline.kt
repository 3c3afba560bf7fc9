package com.welsario.controller.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * Headline of the device-info section, above the name, version and date rows.
 */
@Composable
internal fun DeviceInfoHeadline() {
    Text(stringResource(R.string.system_device_info), style = MaterialTheme.typography.titleMedium)
}
