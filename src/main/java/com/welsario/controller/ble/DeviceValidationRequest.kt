package com.welsario.controller.ble

import kotlinx.serialization.Serializable

/**
 * File-private and serializes to a JSON object with a single "id" field.
 */
@Serializable
private data class DeviceValidationRequest(
    val id: String
)
