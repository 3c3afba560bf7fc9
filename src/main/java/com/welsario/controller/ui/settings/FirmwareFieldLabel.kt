package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the field naming the firmware to install.
 */
@Composable
internal fun FirmwareFieldLabel() {
    Text("Firmware")
}
