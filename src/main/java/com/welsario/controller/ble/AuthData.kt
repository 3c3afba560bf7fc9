package com.welsario.controller.ble

import kotlinx.serialization.Serializable

/**
 * Estructura para envío de autenticación
 */
@Serializable
data class AuthData(
    val pin: String,
    val device_id: String? = null
)
