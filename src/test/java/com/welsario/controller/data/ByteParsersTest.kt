/*
 * Checks the byte decoders for controller notifications. The first is a 40-byte little-endian
 * realtime frame made of eight ints and a long. The second is a six-byte calibration answer whose
 * first two bytes are the command and the success flag. Input one byte short decodes to null.
 */
package com.welsario.controller.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ByteParsersTest {

    @Test
    fun realtimeFrameDecodesEachFieldLittleEndian() {
        val frame = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        // 8 ints of 4 bytes take 32 bytes; the 8-byte long fills offsets 32 to 39.
        intArrayOf(73, 41, 38, 100, 25, 50, 90, 5).forEach { frame.putInt(it) }
        frame.putLong(1_700_000_000_123L)

        val decoded = PositionDataStruct.fromBytes(frame.array())!!.toPositionData()

        assertEquals(PositionData(73, 41, 38, 100, 25, 50, 90, 5, 1_700_000_000_123L), decoded)
        // At 39 bytes, one short, the frame is rejected.
        assertNull(PositionDataStruct.fromBytes(frame.array().copyOf(39)))
    }

    @Test
    fun calibrationAnswerDecodesCommandAndSuccess() {
        val response = CalibrationResponse.fromBytes(byteArrayOf(2, 1, 0, 0, 0, 0))!!

        assertEquals(2, response.command.toInt())
        assertTrue(response.success)
        assertNull(CalibrationResponse.fromBytes(byteArrayOf(2, 1, 0, 0, 0)))
    }
}
