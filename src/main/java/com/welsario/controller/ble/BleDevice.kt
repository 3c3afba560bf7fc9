/*
 * Describes a scanned or simulated BLE peripheral; the demo instance has no BluetoothDevice.
 */
package com.welsario.controller.ble

import android.bluetooth.BluetoothDevice

data class BleDevice(
    val device: BluetoothDevice?,
    val name: String,
    val address: String,
    val rssi: Int = 0,
    val isDemo: Boolean = false,
) {
    /**
     * Demo devices share a fixed identifier, and real devices use their address.
     */
    val id: String get() = if (isDemo) "DEMO_DEVICE" else address

    companion object {
        /**
         * Callers must handle device being null here.
         */
        fun createDemoDevice(): BleDevice {
            return BleDevice(
                device = null,
                name = "WELSARIO-C DEMO",
                address = "00:00:00:00:00:00",
                rssi = -50,
                isDemo = true,
            )
        }
    }
}
