/*
 * Plots a curve that maps position 0–100 to power 0–100 on an MPAndroidChart line chart and marks
 * the live position on it. The chart is styled once when created and gets new data on each update.
 * The update step derives the dead-zone bounds and the minimum, base and maximum power from the
 * settings and the two pot readings. It then samples transformPosition at each whole position and
 * at the current position, so the curve and the marker share one formula. Dead-zone shading and
 * the min and max lines are extra datasets drawn on fixed 0–100 axes.
 */
package com.welsario.controller.ui.components

import android.graphics.Color
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.welsario.controller.data.PositionData
import com.welsario.controller.data.SettingsData
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.max
import kotlin.math.min

/**
 * Power Curve Chart Component
 * Displays the power curve based on settings with current position indicator
 */
@Composable
fun PowerCurveChart(
    settings: SettingsData,
    currentData: PositionData,
    modifier: Modifier = Modifier
) {
    // factory builds and styles the chart once, while update runs after it and again when the
    // settings or data passed in change, so styling is not repeated.
    AndroidView(
        factory = { ctx ->
            LineChart(ctx).apply {
                setupPowerCurveChart(this)
            }
        },
        update = { chart ->
            updatePowerCurveChart(chart, settings, currentData)
        },
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * Sets up the power curve chart appearance
 */
private fun setupPowerCurveChart(chart: LineChart) {
    chart.apply {
        description.isEnabled = false
        setTouchEnabled(true)
        isDragEnabled = true
        setScaleEnabled(true)
        setPinchZoom(true)
        setDrawGridBackground(false)
        legend.isEnabled = true
        setBackgroundColor(Color.WHITE)

        xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            setDrawGridLines(true)
            gridColor = Color.LTGRAY
            textColor = Color.DKGRAY
            axisMinimum = 0f
            // Both axes are fixed at 0–100, the range transformPosition clamps its output to.
            axisMaximum = 100f
            granularity = 25f
        }

        axisLeft.apply {
            setDrawGridLines(true)
            gridColor = Color.LTGRAY
            textColor = Color.DKGRAY
            axisMinimum = 0f
            axisMaximum = 100f
            granularity = 25f
        }

        axisRight.isEnabled = false
    }
}

/**
 * Updates the chart with current settings and position
 */
private fun updatePowerCurveChart(
    chart: LineChart,
    settings: SettingsData,
    currentData: PositionData
) {
    // Calculate curve parameters
    val dzBottom = settings.dzLow + 10.0
    // The upper dead zone starts here, at least 20 above dzBottom. Example: dzLow=5 and dzHi=10
    // give dzBottom=15 and maxDz=max(85, 35)=85; with dzHi=70, 95-70=25 is under 35, so maxDz=35.
    val maxDz = max(95.0 - settings.dzHi, dzBottom + 20.0)
    // maxDz is already at least dzBottom+20, so this equals maxDz-dzBottom and is never below 20.
    val effectiveActiveHeight = max(maxDz - dzBottom, 20.0)
    
    // pot1 in 0–100 maps to a factor from -1 to 1 that scales pMarg. Example: pBase=20, pMarg=10
    // and pot1=75 give 20+0.5*10=25. The result is floored at 0.
    val calculatedMinPower = max(settings.pBase + ((currentData.pot1 / 100.0) * 2.0 - 1.0) * settings.pMarg, 0.0)
    // The offset from pot2 and cMarg is floored at 0, so the max stays at or above the min before
    // the 100 cap. Example: min 25 with pMax=50, pot2=50 and cMarg=10 gives 75.
    val calculatedMaxPower = min(calculatedMinPower + max(settings.pMax + ((currentData.pot2 / 100.0) * 2.0 - 1.0) * settings.cMarg, 0.0), 100.0)
    // cBase is a percent of the min-to-max span. Example: cBase=40 gives 25+50*0.4=45.
    val basePWM = calculatedMinPower + (calculatedMaxPower - calculatedMinPower) * (settings.cBase / 100.0)
    // Clamping to 0.01–0.99 gives both phases in transformPosition a positive divisor.
    val growth = min(max(settings.desp / 100.0, 0.01), 0.99)

    // Generate curve points
    val curvePoints = mutableListOf<Entry>()
    
    // This yields 101 samples, one per whole position.
    for (pos in 0..100) {
        val effectivePower = transformPosition(
            dzBottom, maxDz, effectiveActiveHeight, growth,
            calculatedMinPower, basePWM, calculatedMaxPower,
            pos.toDouble()
        )

        curvePoints.add(Entry(pos.toFloat(), effectivePower.toFloat()))
    }

    // Create dataset for power curve
    val curveDataSet = LineDataSet(curvePoints, "Curva de Potencia").apply {
        color = Color.rgb(0, 122, 255)
        lineWidth = 2.5f
        setDrawCircles(false)
        setDrawValues(false)
        mode = LineDataSet.Mode.LINEAR
    }

    // Current position indicator
    val currentPower = transformPosition(
        dzBottom, maxDz, effectiveActiveHeight, growth,
        calculatedMinPower, basePWM, calculatedMaxPower,
        currentData.positionP.toDouble()
    )

    // A single entry with zero line width shows only as the yellow circle.
    val currentPointSet = LineDataSet(
        listOf(Entry(currentData.positionP.toFloat(), currentPower.toFloat())),
        "Posición Actual"
    ).apply {
        setDrawCircles(true)
        setCircleColor(Color.rgb(255, 204, 0))
        circleRadius = 8f
        setDrawValues(false)
        lineWidth = 0f
    }

    // Min power line
    val minLine = LineDataSet(
        listOf(
            Entry(0f, calculatedMinPower.toFloat()),
            Entry(100f, calculatedMinPower.toFloat())
        ),
        "Potencia Mín"
    ).apply {
        color = Color.rgb(255, 149, 0)
        lineWidth = 1.5f
        setDrawCircles(false)
        setDrawValues(false)
        enableDashedLine(10f, 5f, 0f)
    }

    // Max power line
    val maxLine = LineDataSet(
        listOf(
            Entry(0f, calculatedMaxPower.toFloat()),
            Entry(100f, calculatedMaxPower.toFloat())
        ),
        "Potencia Máx"
    ).apply {
        color = Color.rgb(52, 199, 89)
        lineWidth = 1.5f
        setDrawCircles(false)
        setDrawValues(false)
        enableDashedLine(10f, 5f, 0f)
    }

    // Dead zone indicators
    val bottomDeadZone = LineDataSet(
        (0..dzBottom.toInt()).map { Entry(it.toFloat(), 100f) },
        "Zona Muerta Inf"
    ).apply {
        // The line is transparent, so only the fill under the y=100 points shows, shading
        // positions 0 to the truncated dzBottom.
        color = Color.TRANSPARENT
        setDrawCircles(false)
        setDrawValues(false)
        lineWidth = 0f
        fillColor = Color.argb(25, 218, 63, 63)
        setDrawFilled(true)
    }

    // toInt truncates, so the shaded band starts at the whole number at or below maxDz.
    val topDeadZone = LineDataSet(
        (maxDz.toInt()..100).map { Entry(it.toFloat(), 100f) },
        "Zona Muerta Sup"
    ).apply {
        color = Color.TRANSPARENT
        setDrawCircles(false)
        setDrawValues(false)
        lineWidth = 0f
        fillColor = Color.argb(25, 218, 63, 63)
        setDrawFilled(true)
    }

    // Combine all datasets
    val allDataSets = listOf(
        bottomDeadZone,
        topDeadZone,
        minLine,
        maxLine,
        curveDataSet,
        currentPointSet
    )

    // Datasets draw in list order, so the shading goes under the lines, curve and marker.
    chart.data = LineData(allDataSets)
    // Without invalidate, the new data would not be redrawn.
    chart.invalidate()
}

/**
 * Transforms a position to power PWM
 */
private fun transformPosition(
    dzBottom: Double,
    maxDz: Double,
    effectiveActiveHeight: Double,
    growth: Double,
    pBase: Double,
    cBase: Double,
    pMax: Double,
    positionP: Double
): Double {
    // The caller passes the min power, basePWM and max power as pBase, cBase and pMax. Inside the
    // dead zones the output jumps to 0 or 100 whatever the min power is.
    if (positionP <= dzBottom) return 0.0
    if (positionP >= maxDz) return 100.0

    val distanceP = positionP - dzBottom
    val normalizedOutput = distanceP / effectiveActiveHeight
    var powerPWM = 0.0

    // Example with dzBottom=15, height 70 and growth 0.3: position 36 gives 21/70=0.3, exactly
    // cBase. Position 50 gives 0.5, which takes phase 2: 45+(75-45)/0.7*0.2≈53.6.
    if (normalizedOutput <= growth) {
        // Phase 1: pBase to cBase
        powerPWM = if (growth > 0.0) {
            pBase + ((cBase - pBase) / growth) * normalizedOutput
        } else {
            cBase
        }
    } else {
        // Phase 2: cBase to pMax
        val remainingGrowth = 1.0 - growth
        val relativeNormalizedOutput = normalizedOutput - growth
        
        powerPWM = if (remainingGrowth > 0.0) {
            cBase + ((pMax - cBase) / remainingGrowth) * relativeNormalizedOutput
        } else {
            pMax
        }
    }

    // The clamp keeps the result on the chart's 0–100 axis.
    return min(max(powerPWM, 0.0), 100.0)
}
