/*
 * Shows a live line chart of the position, acceleration and brake values streamed by BleViewModel,
 * keeping a rolling window of the latest 150 samples. ChartScreen collects currentData, appends
 * one point per new value to three parallel lists, and pushes those lists into an MPAndroidChart
 * LineChart kept in chartInstance. setupChart styles the chart once when the view is created.
 * updateChart rebuilds the chart's data from the lists at creation, after each append while the
 * chart exists, and after the clear button. The lists are mutated in place, so every redraw comes
 * from these explicit calls rather than from recomposition.
 */
package com.welsario.controller.ui.screens

import android.graphics.Color
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welsario.controller.viewmodel.BleViewModel
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChartScreen(viewModel: BleViewModel) {
    // Each new value emitted by currentData recomposes the screen and, as the LaunchedEffect key,
    // restarts the effect below.
    val currentData by viewModel.currentData.collectAsState()
    
    // Historial de datos para la gráfica
    var positionEntries by remember { mutableStateOf(mutableListOf<Entry>()) }
    var accelerationEntries by remember { mutableStateOf(mutableListOf<Entry>()) }
    var brakeEntries by remember { mutableStateOf(mutableListOf<Entry>()) }
    // X coordinate of the next point, advanced by 0.1 per accepted sample rather than taken from
    // the sample's timestamp, so a full window of 150 points spans about 15 units on the x axis.
    var timeCounter by remember { mutableStateOf(0f) }
    
    // Set by the AndroidView factory. While it is null, samples only accumulate, and they are
    // drawn when the factory runs.
    var chartInstance by remember { mutableStateOf<LineChart?>(null) }

    LaunchedEffect(currentData) {
        // A sample with a timestamp of zero or below adds no point and does not advance
        // timeCounter.
        if (currentData.timestamp > 0) {
            timeCounter += 0.1f
            positionEntries.add(Entry(timeCounter, currentData.positionP.toFloat()))
            accelerationEntries.add(Entry(timeCounter, currentData.acceleration.toFloat()))
            brakeEntries.add(Entry(timeCounter, currentData.brake.toFloat()))
            
            // Mantener solo los últimos 150 puntos
            if (positionEntries.size > 150) {
                positionEntries.removeAt(0)
                accelerationEntries.removeAt(0)
                brakeEntries.removeAt(0)
            }
            
            // Adding to the lists does not assign the state, so the chart has to be redrawn here
            // explicitly.
            chartInstance?.let { chart ->
                updateChart(chart, positionEntries, accelerationEntries, brakeEntries)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ChartScreenSingletons.title,
                actions = {
                    IconButton(
                        onClick = {
                            positionEntries.clear()
                            accelerationEntries.clear()
                            brakeEntries.clear()
                            timeCounter = 0f
                            chartInstance?.let { chart ->
                                updateChart(chart, positionEntries, accelerationEntries, brakeEntries)
                            }
                        },
                        content = ChartScreenSingletons.clearIcon
                    )
                }
            )
        }
    ) { paddingValues ->
        AndroidView(
            factory = { context ->
                LineChart(context).apply {
                    // Keeps the view so that the effect and the clear button can redraw it later.
                    chartInstance = this
                    
                    setupChart(this)
                    
                    // Draws any samples gathered before the view was created.
                    updateChart(this, positionEntries, accelerationEntries, brakeEntries)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
        )
    }
}

private fun setupChart(chart: LineChart) {
    chart.apply {
        // Configuración básica
        description.isEnabled = false
        setTouchEnabled(true)
        isDragEnabled = true
        setScaleEnabled(true)
        setPinchZoom(true)
        setDrawGridBackground(false)
        
        // Configurar eje X
        xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            setDrawGridLines(true)
            gridColor = Color.LTGRAY
            textColor = Color.DKGRAY
        }
        
        // Configurar eje Y izquierdo
        axisLeft.apply {
            setDrawGridLines(true)
            gridColor = Color.LTGRAY
            textColor = Color.DKGRAY
            // The left axis is fixed to 0..100, so values outside that range lie beyond the
            // plotted area.
            axisMinimum = 0f
            axisMaximum = 100f
        }
        
        // Desactivar eje Y derecho
        axisRight.isEnabled = false
        
        // Leyenda
        legend.isEnabled = false
        
        // Animación
        animateX(300)
    }
}

private fun updateChart(
    chart: LineChart,
    positionEntries: List<Entry>,
    accelerationEntries: List<Entry>,
    brakeEntries: List<Entry>
) {
    // Only non-empty lists get a data set. Because the lists share one size, this ends with all
    // three sets or none.
    val dataSets = mutableListOf<LineDataSet>()
    
    // Dataset para posición
    if (positionEntries.isNotEmpty()) {
        // Each call builds fresh data sets over the same lists and reapplies their style: no point
        // circles or value labels, blue for position, green for acceleration, red for brake.
        val positionSet = LineDataSet(positionEntries, "Posición").apply {
            color = Color.rgb(0, 122, 255)  // Azul iOS
            setCircleColor(Color.rgb(0, 122, 255))
            lineWidth = 1.5f
            setDrawCircles(false)
            setDrawValues(false)
            mode = LineDataSet.Mode.LINEAR
        }
        dataSets.add(positionSet)
    }
    
    // Dataset para aceleración
    if (accelerationEntries.isNotEmpty()) {
        val accelerationSet = LineDataSet(accelerationEntries, "Aceleración").apply {
            color = Color.rgb(52, 199, 89)  // Verde iOS
            setCircleColor(Color.rgb(52, 199, 89))
            lineWidth = 1.5f
            setDrawCircles(false)
            setDrawValues(false)
            mode = LineDataSet.Mode.LINEAR
        }
        dataSets.add(accelerationSet)
    }
    
    // Dataset para freno
    if (brakeEntries.isNotEmpty()) {
        val brakeSet = LineDataSet(brakeEntries, "Freno").apply {
            color = Color.rgb(255, 59, 48)  // Rojo iOS
            setCircleColor(Color.rgb(255, 59, 48))
            lineWidth = 1.5f
            setDrawCircles(false)
            setDrawValues(false)
            mode = LineDataSet.Mode.LINEAR
        }
        dataSets.add(brakeSet)
    }
    
    // The list is empty only before the first sample or after the clear button, and then the else
    // branch empties the chart.
    if (dataSets.isNotEmpty()) {
        // A new LineData replaces the previous one, and invalidate requests the redraw.
        chart.data = LineData(dataSets.toList())
        chart.invalidate()
    } else {
        // After clearing, the old lines are removed and the view redrawn empty.
        chart.clear()
    }
}
