package com.welsario.controller.data

import com.welsario.controller.ble.BleConstants
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The 40-byte realtime frame, little-endian: eight 32-bit ints (positionP, positionT,
 * acceleration, brake, pot1, pot2, pot3, pot3VarId) at offsets 0..28, then the 64-bit
 * timestamp at offset 32.
 */
data class PositionDataStruct(
    val positionP: Int,
    val positionT: Int,
    val acceleration: Int,
    val brake: Int,
    val pot1: Int,
    val pot2: Int,
    val pot3: Int,
    val pot3VarId: Int,
    val timestamp: Long,
) {
    fun toPositionData() = PositionData(
        positionP, positionT, acceleration, brake, pot1, pot2, pot3, pot3VarId, timestamp
    )

    companion object {
        /**
         * A frame shorter than 40 bytes gives null; bytes after the 40th are not read.
         */
        fun fromBytes(bytes: ByteArray): PositionDataStruct? {
            if (bytes.size < BleConstants.POSITION_DATA_SIZE) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return PositionDataStruct(
                buffer.int, buffer.int, buffer.int, buffer.int,
                buffer.int, buffer.int, buffer.int, buffer.int,
                buffer.long,
            )
        }
    }
}
