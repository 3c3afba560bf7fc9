package com.welsario.controller.ble

import kotlinx.serialization.Serializable

/**
 * The OTA job sent as JSON to the update characteristic.
 */
@Serializable
data class OtaConfig(
    val ssid: String,
    val password: String,
    val firmware: String,
)
