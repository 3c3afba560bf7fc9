package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the WiFi network name (SSID) field of the firmware update.
 */
@Composable
internal fun SsidFieldLabel() {
    Text("SSID")
}
