/*
 * Holds the fixed settings for the BLE link to the controller: the device name prefix, PIN length,
 * retry limit and timeouts, the service and characteristic UUIDs, the short keys for each settings
 * group, calibration command codes and integer mode values. It also scrambles and unscrambles
 * payloads by XOR with a 32-byte key picked by byte position. decrypt just runs encrypt again, so
 * both directions depend on the same key and the same byte positions.
 */
package com.welsario.controller.ble

import java.util.UUID

object BleConstants {
    // ============================================================================
    // CONFIGURACIÓN GENERAL
    // ============================================================================
    const val DEVICE_NAME_PREFIX = "WELSARIO-C"
    const val PIN_LENGTH = 5
    const val MAX_RETRY_COUNT = 3
    
    // Timeouts
    const val CONNECTION_TIMEOUT_MS = 10_000L
    /**
     * Timeouts are Long milliseconds; authentication allows three times the connection timeout,
     * 30000 against 10000.
     */
    const val AUTH_TIMEOUT_MS = 30_000L
    const val SCAN_PERIOD_MS = 10_000L
    const val SETTINGS_SYNC_TIMEOUT_MS = 5_000L
    
    // ============================================================================
    // ENCRIPTACIÓN XOR (32 bytes)
    // ============================================================================
    val XOR_KEY = ByteArray(32)

    // ============================================================================
    // SERVICIOS BLE (UUIDs)
    // ============================================================================
    val STATS_SERVICE_UUID: UUID = UUID.fromString("1A2B3C4D-5E6F-7A8B-9C0D-1E2F3A4B5C6D")
    val SYSTEM_SERVICE_UUID: UUID = UUID.fromString("2B3C4D5E-6F7A-8B9C-0D1E-2F3A4B5C6D7E")
    val SETTINGS_SERVICE_UUID: UUID = UUID.fromString("3C4D5E6F-7A8B-9C0D-1E2F-3A4B5C6D7E8F")
    val OTA_SERVICE_UUID: UUID = UUID.fromString("9A7B3C8D-1F3A-4E2B-8C5D-6E7F8A9B0C1D")
    
    // ============================================================================
    // CARACTERÍSTICAS (UUIDs)
    // ============================================================================
    val REALTIME_CHARACTERISTIC_UUID: UUID = UUID.fromString("B2E4F6A8-C3D5-4E7F-9A1B-2D3E4F5A6B7C")
    val INFO_CHARACTERISTIC_UUID: UUID = UUID.fromString("D1E2F3A4-B5C6-7D8E-9F0A-1B2C3D4E5F6A")
    val UPDATE_CHARACTERISTIC_UUID: UUID = UUID.fromString("8A7B6543-2109-4C5D-8E7F-1A2B3C4D5E6F")
    val AUTH_CHARACTERISTIC_UUID: UUID = UUID.fromString("F5E4D3C2-B1A0-9F8E-7D6C-5B4A3F2E1D0C")
    val MAP_CHARACTERISTIC_UUID: UUID = UUID.fromString("C1D2E3F4-A5B6-7C8D-9E0F-1A2B3C4D5E6F")
    val POWER_CHARACTERISTIC_UUID: UUID = UUID.fromString("D2E3F4A5-B6C7-8D9E-0F1A-2B3C4D5E6F7A")
    val BRAKE_CHARACTERISTIC_UUID: UUID = UUID.fromString("E3F4A5B6-C7D8-9E0F-1A2B-3C4D5E6F7A8B")
    val EXTRA_CHARACTERISTIC_UUID: UUID = UUID.fromString("F4A5B6C7-D8E9-0F1A-2B3C-4D5E6F7A8B9C")
    val CALIBRATION_CHARACTERISTIC_UUID: UUID = UUID.fromString("E1F2A3B4-C5D6-7E8F-9A0B-1C2D3E4F5A6B")
    
    // ============================================================================
    // MAPEO DE VARIABLES
    // ============================================================================
    val MAP_KEYS = listOf("pBase", "pMarg", "pMax", "cBase", "cMarg", "desp", "dzLow", "dzHi")
    /**
     * Each list gives the short keys of one settings group: eight for MAP_KEYS, six for
     * POWER_KEYS, four for BRAKE_KEYS and three for EXTRA_KEYS, in the order written.
     */
    val POWER_KEYS = listOf("tcAct", "tcTim", "tcPrc", "tcFrq", "sens", "acAnt")
    val BRAKE_KEYS = listOf("brTip", "brPrc", "brRct", "brAnt")
    val EXTRA_KEYS = listOf("p3Var", "p3Min", "p3Max")
    
    /**
     * Maps a short key to its Spanish display label; the keys come from several groups, with
     * "desp" from MAP_KEYS, "brPrc" from BRAKE_KEYS, and "sens" and "tcPrc" from POWER_KEYS.
     */
    val POT3_VARIABLES = mapOf(
        "desp" to "Punto de Inflexión",
        "brPrc" to "Porcentaje de Freno",
        "sens" to "Sensibilidad",
        "tcPrc" to "Control de Tracción P"
    )

    // ============================================================================
    // CALIBRACIÓN
    // ============================================================================
    const val CALIBRATION_CMD_REST = 0x01
    /**
     * Command codes for the two calibration steps, rest and maximum, each with a six-byte reply
     * size.
     */
    const val CALIBRATION_CMD_MAX = 0x02
    const val CALIBRATION_RESPONSE_SIZE = 6
    
    // ============================================================================
    // FRENADO RECTO
    // ============================================================================
    const val BRAKE_STRAIGHT_OFF = 0
    /**
     * Straight-braking modes run from 0 to 3: off, long, short and all.
     */
    const val BRAKE_STRAIGHT_LONG = 1
    const val BRAKE_STRAIGHT_SHORT = 2
    const val BRAKE_STRAIGHT_ALL = 3
    
    // ============================================================================
    // ESTRUCTURA DE datos EN TIEMPO REAL (40 bytes)
    // ============================================================================
    const val POSITION_DATA_SIZE = 40
    /**
     * Brake type 0 selects maximum braking and 1 selects percentage braking.
     */
    const val BRAKE_TYPE_MAX = 0
    const val BRAKE_TYPE_PERCENTAGE = 1

    // ============================================================================
    // FUNCIONES DE ENCRIPTACIÓN/DESENCRIPTACIÓN
    // ============================================================================
    
    /**
     * Encriptar datos usando XOR cíclico
     */
    fun encrypt(data: ByteArray): ByteArray {
        // The output always has the input's length, so an empty array gives an empty array.
        val encrypted = ByteArray(data.size)
        for (i in data.indices) {
            // The key index is (i * 7) mod 32, so byte 5 uses key byte 35 % 32 = 3; because 7 and
            // 32 share no factor, every run of 32 consecutive bytes uses each key byte exactly
            // once, in a stepped order.
            encrypted[i] = (data[i].toInt() xor XOR_KEY[(i * 7) % XOR_KEY.size].toInt()).toByte()
        }
        return encrypted
    }
    
    /**
     * Desencriptar datos usando XOR cíclico (misma operación)
     */
    fun decrypt(data: ByteArray): ByteArray {
        // XOR with the same key byte at the same index twice gives back the original byte, so this
        // restores data only if byte positions are unchanged.
        return encrypt(data) // XOR es simétrico
    }
}
