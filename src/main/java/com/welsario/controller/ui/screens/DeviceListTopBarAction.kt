/*
 * Top-bar button that asks the view model to start a scan, with an icon that reflects scan state.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.welsario.controller.viewmodel.BleViewModel

@Composable
internal fun RowScope.DeviceListTopBarAction(isScanning: Boolean, viewModel: BleViewModel) {
    // Disabling the button while isScanning is true stops repeat taps from starting another scan.
    IconButton(onClick = { viewModel.startScan() }, enabled = !isScanning) {
        ScanIconContent(isScanning)
    }
}
