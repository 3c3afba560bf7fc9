// A small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here
// serves. It holds only the members the app's charts call; written from those callers.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * A line chart view: on each draw it lays out the axes, grid and labels, then draws every data
 * set of [data] as a polyline in its colour (dashed, filled down to the axis minimum, or with
 * circles as the set asks) and, if the legend is on, one swatch per set below.
 * It only draws: it has no gestures and no animation, so the touch, drag, scale and pinch
 * settings are kept but unused and animateX just redraws.
 */
class LineChart(context: Context) : View(context) {

    /**
     * Never drawn here, even when enabled, unlike MPAndroidChart, which draws the description text
     * in the lower right corner of the chart.
     */
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    /**
     * Its labels and grid lines reuse axisLeft's range and ticks, so its own axisMinimum,
     * axisMaximum and granularity have no effect; in MPAndroidChart each axis scales on its own.
     */
    val axisRight = YAxis()

    var data: LineData? = null

    var isDragEnabled = true
    private var touchEnabled = true
    private var scaleEnabled = true
    private var pinchZoom = false
    private var drawGridBackground = false

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = sp(10f) }
    private val path = Path()

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setScaleEnabled(enabled: Boolean) {
        scaleEnabled = enabled
    }

    fun setPinchZoom(enabled: Boolean) {
        pinchZoom = enabled
    }

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    /** Drops the data and redraws the empty chart. */
    fun clear() {
        data = null
        invalidate()
    }

    @Suppress("UNUSED_PARAMETER")
    fun animateX(durationMillis: Int) {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no data this still draws empty axes over 0 to 1, unlike MPAndroidChart, which draws
        // only its no-data text when data is null.
        val sets = data?.dataSets.orEmpty()
        val entries = sets.flatMap { it.entries }
        val (xMin, xMax) = range(xAxis, entries.map { it.x })
        val (yMin, yMax) = range(axisLeft, entries.map { it.y })
        val xTicks = ticks(xAxis, xMin, xMax)
        val yTicks = ticks(axisLeft, yMin, yMax)

        // Plot area, leaving room for the labels and the legend
        val lineHeight = textPaint.fontSpacing
        val yLabelWidth = yTicks.maxOfOrNull { textPaint.measureText(label(it)) } ?: 0f
        val legendHeight = if (legend.isEnabled && sets.isNotEmpty()) lineHeight + dp(4f) else 0f
        val xLabelsHeight = if (xAxis.isEnabled) lineHeight + dp(2f) else 0f
        val top = paddingTop + dp(8f) +
            if (xAxis.position == XAxis.XAxisPosition.TOP) xLabelsHeight else 0f
        val bottom = height - paddingBottom - dp(8f) - legendHeight -
            if (xAxis.position == XAxis.XAxisPosition.BOTTOM) xLabelsHeight else 0f
        val left = paddingLeft + dp(8f) + if (axisLeft.isEnabled) yLabelWidth + dp(4f) else 0f
        val right = width - paddingRight - dp(8f) -
            if (axisRight.isEnabled) yLabelWidth + dp(4f) else 0f
        if (right <= left || bottom <= top) return

        fun px(x: Float) = left + (x - xMin) / (xMax - xMin) * (right - left)
        fun py(y: Float) = bottom - (y - yMin) / (yMax - yMin) * (bottom - top)

        if (drawGridBackground) {
            fillPaint.color = Color.rgb(240, 240, 240)
            canvas.drawRect(left, top, right, bottom, fillPaint)
        }

        // Grid lines and labels
        linePaint.pathEffect = null
        linePaint.strokeWidth = dp(0.5f)
        if (xAxis.isEnabled) {
            textPaint.color = xAxis.textColor
            textPaint.textAlign = Paint.Align.CENTER
            val labelY = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) {
                bottom + dp(2f) - textPaint.ascent()
            } else {
                top - dp(2f) - textPaint.descent()
            }
            for (x in xTicks) {
                if (xAxis.drawGridLines) {
                    linePaint.color = xAxis.gridColor
                    canvas.drawLine(px(x), top, px(x), bottom, linePaint)
                }
                canvas.drawText(label(x), px(x), labelY, textPaint)
            }
        }
        for ((axis, onLeft) in listOf(axisLeft to true, axisRight to false)) {
            if (!axis.isEnabled) continue
            textPaint.color = axis.textColor
            textPaint.textAlign = if (onLeft) Paint.Align.RIGHT else Paint.Align.LEFT
            val labelX = if (onLeft) left - dp(4f) else right + dp(4f)
            for (y in yTicks) {
                if (axis.drawGridLines) {
                    linePaint.color = axis.gridColor
                    canvas.drawLine(left, py(y), right, py(y), linePaint)
                }
                canvas.drawText(label(y), labelX, py(y) - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
            }
        }
        linePaint.color = Color.DKGRAY
        canvas.drawLine(left, bottom, right, bottom, linePaint)
        canvas.drawLine(left, top, left, bottom, linePaint)

        // Data sets: fill, line, circles and values, clipped to the plot area
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        for (set in sets) {
            val points = set.entries
            if (points.size > 1) {
                path.reset()
                points.forEachIndexed { i, e ->
                    if (i == 0) path.moveTo(px(e.x), py(e.y)) else path.lineTo(px(e.x), py(e.y))
                }
                if (set.drawFilled) {
                    val fill = Path(path)
                    fill.lineTo(px(points.last().x), py(yMin))
                    fill.lineTo(px(points.first().x), py(yMin))
                    fill.close()
                    // The fill is drawn at the colour's own opacity, unlike MPAndroidChart, which
                    // applies a default fill alpha of 85 out of 255.
                    fillPaint.color = set.fillColor
                    canvas.drawPath(fill, fillPaint)
                }
                if (set.lineWidth > 0f) {
                    linePaint.color = set.color
                    linePaint.strokeWidth = dp(set.lineWidth)
                    linePaint.pathEffect = set.dash?.let {
                        DashPathEffect(floatArrayOf(dp(it[0]), dp(it[1])), it[2])
                    }
                    canvas.drawPath(path, linePaint)
                    linePaint.pathEffect = null
                }
            }
        }
        canvas.restore()
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = Color.DKGRAY
        for (set in sets) {
            for (e in set.entries) {
                if (set.drawCircles) {
                    // A solid disc here, unlike MPAndroidChart, whose circles have a white hole by
                    // default.
                    fillPaint.color = set.circleColor
                    canvas.drawCircle(px(e.x), py(e.y), dp(set.circleRadius), fillPaint)
                }
                if (set.drawValues) {
                    canvas.drawText(label(e.y), px(e.x), py(e.y) - dp(5f), textPaint)
                }
            }
        }

        // Legend: a swatch and the label of each set, in a row under the chart
        if (legendHeight > 0f) {
            textPaint.color = Color.DKGRAY
            textPaint.textAlign = Paint.Align.LEFT
            val swatch = dp(8f)
            val baseline = height - paddingBottom - dp(8f) - textPaint.descent()
            var x = left
            for (set in sets) {
                fillPaint.color = when {
                    set.drawFilled -> set.fillColor
                    set.lineWidth > 0f -> set.color
                    set.drawCircles -> set.circleColor
                    else -> set.color
                }
                canvas.drawRect(x, baseline - swatch, x + swatch, baseline, fillPaint)
                x += swatch + dp(4f)
                canvas.drawText(set.label, x, baseline, textPaint)
                x += textPaint.measureText(set.label) + dp(12f)
            }
        }
    }

    /** The axis's set limits, else the data's; an empty or flat range is widened by 1. */
    private fun range(axis: AxisBase, values: List<Float>): Pair<Float, Float> {
        val lo = if (axis.axisMinimum.isNaN()) values.minOrNull() ?: 0f else axis.axisMinimum
        var hi = if (axis.axisMaximum.isNaN()) values.maxOrNull() ?: 1f else axis.axisMaximum
        if (hi <= lo) hi = lo + 1f
        return lo to hi
    }

    /** Multiples of a round step (1, 2 or 5 times a power of ten, at least granularity). */
    private fun ticks(axis: AxisBase, lo: Float, hi: Float): List<Float> {
        val raw = (hi - lo) / 5f
        val magnitude = 10.0.pow(floor(log10(raw.toDouble()))).toFloat()
        val nice = when {
            raw / magnitude <= 1f -> 1f
            raw / magnitude <= 2f -> 2f
            raw / magnitude <= 5f -> 5f
            else -> 10f
        } * magnitude
        val step = max(nice, axis.granularity)
        val first = ceil(lo / step - 1e-4f)
        val last = floor(hi / step + 1e-4f)
        return (first.toInt()..last.toInt()).map { it * step }
    }

    private fun label(value: Float): String =
        if (value == value.toInt().toFloat()) value.toInt().toString() else "%.1f".format(value)

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
}
