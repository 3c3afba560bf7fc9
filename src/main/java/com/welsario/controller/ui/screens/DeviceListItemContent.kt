/*
 * Renders the row for the device at index; tapping it asks the view model to connect to that
 * device, then calls onDeviceClicked.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welsario.controller.ble.BleDevice
import com.welsario.controller.viewmodel.BleViewModel

@Composable
internal fun LazyItemScope.DeviceListItemContent(
    items: List<BleDevice>,
    index: Int,
    viewModel: BleViewModel,
    onDeviceClicked: () -> Unit
) {
    val device = items[index]
    DeviceItem(device, ConnectAndNotify(viewModel, device, onDeviceClicked))
}
