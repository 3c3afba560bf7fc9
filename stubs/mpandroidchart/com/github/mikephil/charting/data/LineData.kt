// A small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here
// serves. It holds only the members the app's charts call; written from those callers.
package com.github.mikephil.charting.data

import android.graphics.Color

/** One point of a line, in the chart's own units. */
class Entry(val x: Float, val y: Float)

/**
 * A labelled line. The entries list is kept, not copied, so a caller that changes it in place
 * sees the change at the next redraw. Widths and radii are in dp.
 */
class LineDataSet(val entries: List<Entry>, val label: String) {

    enum class Mode { LINEAR }

    /**
     * Blue by default here, unlike MPAndroidChart, where the line, fill and circle colours of a
     * data set default to a pale blue.
     */
    var color: Int = Color.BLUE
    var lineWidth: Float = 1f
    var mode: Mode = Mode.LINEAR
    var fillColor: Int = Color.BLUE
    var circleRadius: Float = 4f

    internal var circleColor: Int = Color.BLUE
    internal var drawCircles = true
    internal var drawValues = true
    internal var drawFilled = false
    /** Dash line length, space length (dp) and phase, or null for a solid line. */
    internal var dash: FloatArray? = null

    fun setCircleColor(color: Int) {
        circleColor = color
    }

    fun setDrawCircles(enabled: Boolean) {
        drawCircles = enabled
    }

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    fun setDrawFilled(enabled: Boolean) {
        drawFilled = enabled
    }

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dash = floatArrayOf(lineLength, spaceLength, phase)
    }
}

/** The data sets a LineChart draws, in drawing order. */
class LineData(val dataSets: List<LineDataSet>)
