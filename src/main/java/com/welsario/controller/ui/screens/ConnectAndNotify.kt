package com.welsario.controller.ui.screens

import com.welsario.controller.ble.BleDevice
import com.welsario.controller.viewmodel.BleViewModel

internal class ConnectAndNotify(private val viewModel: BleViewModel, private val device: BleDevice, private val onDeviceClicked: () -> Unit) :
    Function0<Unit> {
    /**
     * On each tap the connect request is issued first, and onDeviceClicked runs after it.
     */
    override fun invoke() { viewModel.connect(device); onDeviceClicked() }
}
