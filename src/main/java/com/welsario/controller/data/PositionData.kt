package com.welsario.controller.data

/**
 * One live sample of the controller. The defaults stand for "no data yet"; timestamp is the
 * sample time in milliseconds, so a sample with timestamp 0 is the empty one.
 */
data class PositionData(
    val positionP: Int = 0,
    val positionT: Int = 0,
    val acceleration: Int = 0,
    val brake: Int = 0,
    val pot1: Int = 0,
    val pot2: Int = 0,
    val pot3: Int = 0,
    val pot3VarId: Int = 0,
    val timestamp: Long = 0,
)
