/*
 * Shows the WiFi password field's label as a fixed Spanish text; SettingsSyncTest finds the field
 * by this exact text.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the WiFi password field of the firmware update.
 */
@Composable
internal fun WifiPasswordFieldLabel() {
    Text("Contraseña WiFi")
}
