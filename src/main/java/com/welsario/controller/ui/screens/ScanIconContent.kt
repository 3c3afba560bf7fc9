/*
 * Supplies the icon drawn inside the scan button of the device list's top bar.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows a spinner while scanning, otherwise the refresh icon
@Composable
internal fun ScanIconContent(isScanning: Boolean) {
    if (isScanning) {
        // At 24 dp the spinner matches the default Material icon size, so the button keeps its
        // size when the state flips.
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.Refresh, "Actualizar lista")
    }
}
