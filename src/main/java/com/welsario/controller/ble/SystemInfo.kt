package com.welsario.controller.ble

/**
 * The controller's system info JSON (name, id, version, date, ota_result, last_update).
 */
data class SystemInfo(
    val name: String,
    val id: String,
    val version: String,
    val date: String,
    val otaResult: String,
    val lastUpdate: String,
)
