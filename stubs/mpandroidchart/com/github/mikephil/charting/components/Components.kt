// A small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here
// serves. It holds only the members the app's charts call; written from those callers.
package com.github.mikephil.charting.components

import android.graphics.Color

open class ComponentBase {
    var isEnabled: Boolean = true
}

/** The chart's description text; the app only switches it off, so it holds no text. */
class Description : ComponentBase()

/** A row of colour swatches with the data sets' labels, drawn under the chart. */
class Legend : ComponentBase()

/**
 * An axis. axisMinimum and axisMaximum are NaN until set, and then the data's range is used.
 * Labels and grid lines go at a round step of about a fifth of the range, never finer than
 * granularity.
 */
open class AxisBase : ComponentBase() {
    var gridColor: Int = Color.LTGRAY
    var textColor: Int = Color.BLACK
    var axisMinimum: Float = Float.NaN
    var axisMaximum: Float = Float.NaN
    var granularity: Float = 0f

    internal var drawGridLines = true

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}

class XAxis : AxisBase() {
    /**
     * Only two positions here, unlike MPAndroidChart's XAxisPosition, which also has BOTH_SIDED,
     * TOP_INSIDE and BOTTOM_INSIDE.
     */
    enum class XAxisPosition { TOP, BOTTOM }

    /** Where the labels go: above or below the plot. */
    var position: XAxisPosition = XAxisPosition.TOP
}

/** A vertical axis; the chart's left one labels the left edge, its right one the right edge. */
class YAxis : AxisBase()
