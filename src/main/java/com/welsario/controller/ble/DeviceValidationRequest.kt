package com.welsario.controller.ble

import kotlinx.serialization.Serializable

/**
 * Serializes to a JSON object with a single "id" field.
 */
@Serializable
data class DeviceValidationRequest(
    val id: String
)
