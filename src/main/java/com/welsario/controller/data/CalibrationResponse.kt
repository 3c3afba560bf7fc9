package com.welsario.controller.data

import com.welsario.controller.ble.BleConstants

/**
 * The controller's 6-byte answer to a calibration command: byte 0 is the command it answers
 * (BleConstants.CALIBRATION_CMD_REST or CALIBRATION_CMD_MAX), byte 1 is nonzero on success.
 * Bytes 2..5 are reserved and not read.
 */
data class CalibrationResponse(
    val command: Byte,
    val success: Boolean,
) {
    companion object {
        /**
         * An answer shorter than 6 bytes gives null.
         */
        fun fromBytes(bytes: ByteArray): CalibrationResponse? {
            if (bytes.size < BleConstants.CALIBRATION_RESPONSE_SIZE) return null
            return CalibrationResponse(bytes[0], bytes[1].toInt() != 0)
        }
    }
}
