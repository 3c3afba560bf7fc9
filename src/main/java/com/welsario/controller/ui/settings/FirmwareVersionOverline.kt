/*
 * Renders the label placed above the firmware-version row in the settings screen.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * Overline of the firmware-version row.
 */
@Composable
internal fun FirmwareVersionOverline() {
    // Read from string resources, so it follows the app's locale.
    Text(stringResource(R.string.system_firmware_version))
}
