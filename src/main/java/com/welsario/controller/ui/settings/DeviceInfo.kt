/*
 * Holds a device's identity and battery level; with all defaults, DeviceInfo() is a blank entry at
 * 100 battery.
 */
package com.welsario.controller.ui.settings

data class DeviceInfo(
    val name: String = "",
    val firmwareVersion: String = "",
    val firmwareDate: String = "",
    val hardwareVersion: String = "",
    val serialNumber: String = "",
    val batteryLevel: Int = 100,
)
