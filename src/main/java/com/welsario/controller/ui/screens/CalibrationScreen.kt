/*
 * Shows a calibration screen for a trigger-like input. It reads the latest position percentage and
 * the calibration status from a BleViewModel as Compose state, draws the position on a 240-degree
 * gauge, and offers two buttons that call the view model's calibrateMax and calibrateRest. Each
 * new emission of either flow recomposes the screen, so the gauge and status text follow the
 * device data with no local state. SpeedometerGauge takes only an integer percentage and knows
 * nothing of the view model, so it can draw any 0–100 value.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welsario.controller.viewmodel.BleViewModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no calibration state itself. It forwards both button clicks to the view model and reads
 * results back only through the view model's flows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalibrationScreen(viewModel: BleViewModel) {
    // collectAsState keeps collecting while the composable is in composition. positionP is handed
    // to the gauge as an Int percentage.
    val currentData by viewModel.currentData.collectAsState()
    // Resultado del último comando de calibración
    val calibrationStatus by viewModel.calibrationStatus.collectAsState()

    Scaffold(
        topBar = CalibrationScreenSingletons.topBar
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Posición Actual",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )

            // Gauge de Velocidad tipo Tacómetro
            SpeedometerGauge(
                percent = currentData.positionP,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(250.dp)
            )

            Text(
                text = "Mueve el gatillo a la posición deseada y pulsa el botón correspondiente para calibrar",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            // Botones de Calibración
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both buttons share layout and colors. Only the view model call and the content
                // lambda differ between them.
                Button(
                    onClick = { viewModel.calibrateMax() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    content = CalibrationScreenSingletons.calibrateMaxButtonContent
                )

                Button(
                    onClick = { viewModel.calibrateRest() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    content = CalibrationScreenSingletons.calibrateRestButtonContent
                )
            }

            // A null status means there is nothing to report, so the text is left out entirely
            // rather than drawn empty.
            calibrationStatus?.let { status ->
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center
                )
            }

            // The weighted spacer takes the remaining height, which keeps everything above it
            // packed toward the top of the column.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

@Composable
fun SpeedometerGauge(
    percent: Int,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Width and height are read from the DrawScope size before the local val size below
            // shadows it. After that point, size means the arc's bounding box, not the canvas.
            val canvasWidth = size.width
            val canvasHeight = size.height
            val centerX = canvasWidth / 2
            val centerY = canvasHeight / 2
            // The radius is 0.35 of the shorter side. For example, a shorter side of 1000 px gives
            // a 350 px radius.
            val radius = minOf(canvasWidth, canvasHeight) * 0.35f
            // Compose angles are in degrees, clockwise from the positive x axis. Starting at 150
            // and sweeping 240 ends at 390, the same direction as 30 degrees, so the gauge runs
            // over the top and leaves a 120-degree gap at the bottom.
            val startAngle = 150f
            val sweepAngle = 240f
            // Clamping keeps the fill and the needle on the arc. The centered label still shows
            // the raw value, so an input of 120 draws a full gauge but reads "120%".
            val normalizedPercent = percent.coerceIn(0, 100)
            val trackColor = Color.Gray.copy(alpha = 0.3f)
            val topLeft = Offset(centerX - radius, centerY - radius)
            val size = Size(radius * 2, radius * 2)
            val strokeWidth = 40f

            drawArc(
                color = trackColor,
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = topLeft,
                size = size,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )

            // The fill is built from one 2.4-degree segment per percent point (240 / 100), so the
            // segments tile the arc exactly. For percent 50, the loop draws i = 0..49, and the
            // last segment starts at 267.6 and ends at 270, straight up.
            if (normalizedPercent > 0) {
                for (i in 0 until normalizedPercent.coerceAtMost(100)) {
                    val angle = startAngle + (i.toFloat() / 100) * sweepAngle
                    val intensity = i.toFloat() / 100
                    
                    // This is a piecewise linear blend across five color stops at intensity 0,
                    // 0.25, 0.5, 0.75 and 1. Each band mixes its two neighbouring stops by the
                    // fraction (intensity − band start) / 0.25. For i = 10, intensity 0.1 falls in
                    // the first band, giving weight 0.4 to the second stop and 0.6 to the first.
                    // Because i stops at 99, the last band only reaches 0.96 toward the final
                    // stop.
                    val color = when {
                        intensity < 0.25f -> Color(0xFF007AFF).copy(red = Color(0xFF007AFF).red * (1 - intensity/0.25f) + Color(0xFF34C759).red * (intensity/0.25f), 
                                                           green = Color(0xFF007AFF).green * (1 - intensity/0.25f) + Color(0xFF34C759).green * (intensity/0.25f), 
                                                           blue = Color(0xFF007AFF).blue * (1 - intensity/0.25f) + Color(0xFF34C759).blue * (intensity/0.25f))
                        intensity < 0.5f -> Color(0xFF34C759).copy(red = Color(0xFF34C759).red * (1 - (intensity-0.25f)/0.25f) + Color(0xFFFFCC00).red * ((intensity-0.25f)/0.25f),
                                                                   green = Color(0xFF34C759).green * (1 - (intensity-0.25f)/0.25f) + Color(0xFFFFCC00).green * ((intensity-0.25f)/0.25f),
                                                                   blue = Color(0xFF34C759).blue * (1 - (intensity-0.25f)/0.25f) + Color(0xFFFFCC00).blue * ((intensity-0.25f)/0.25f))
                        intensity < 0.75f -> Color(0xFFFFCC00).copy(red = Color(0xFFFFCC00).red * (1 - (intensity-0.5f)/0.25f) + Color(0xFFFF9500).red * ((intensity-0.5f)/0.25f),
                                                                   green = Color(0xFFFFCC00).green * (1 - (intensity-0.5f)/0.25f) + Color(0xFFFF9500).green * ((intensity-0.5f)/0.25f),
                                                                   blue = Color(0xFFFFCC00).blue * (1 - (intensity-0.5f)/0.25f) + Color(0xFFFF9500).blue * ((intensity-0.5f)/0.25f))
                        else -> Color(0xFFFF9500).copy(red = Color(0xFFFF9500).red * (1 - (intensity-0.75f)/0.25f) + Color(0xFFFF3B30).red * ((intensity-0.75f)/0.25f),
                                                                   green = Color(0xFFFF9500).green * (1 - (intensity-0.75f)/0.25f) + Color(0xFFFF3B30).green * ((intensity-0.75f)/0.25f),
                                                                   blue = Color(0xFFFF9500).blue * (1 - (intensity-0.75f)/0.25f) + Color(0xFFFF3B30).blue * ((intensity-0.75f)/0.25f))
                    }
                    
                    // Each segment uses the same stroke width and round cap as the track, so it
                    // covers the gray track beneath it.
                    drawArc(
                        color = color,
                        startAngle = angle,
                        sweepAngle = 2.4f,
                        useCenter = false,
                        topLeft = Offset(centerX - radius, centerY - radius),
                        size = Size(radius * 2, radius * 2),
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
            }

            // Draws eleven ticks, one every 10 percent (24 degrees), with angles converted to
            // radians for cos and sin; i = 5 gives 270 degrees, the top. The ticks at 0, 50 and
            // 100 percent are drawn thicker.
            for (i in 0..10) {
                val tickAngle = (startAngle + (i * 10f) * sweepAngle / 100) * PI / 180
                
                // Ticks run from radius − 25 to radius − 15, inside the 40 px stroke band (radius
                // ± 20). They are drawn after the fill so they stay visible on top of it.
                val tickStartX = centerX + (radius - 25f) * cos(tickAngle)
                val tickStartY = centerY + (radius - 25f) * sin(tickAngle)
                val tickEndX = centerX + (radius - 15f) * cos(tickAngle)
                val tickEndY = centerY + (radius - 15f) * sin(tickAngle)
                
                drawLine(
                    color = Color.White,
                    start = Offset(tickStartX.toFloat(), tickStartY.toFloat()),
                    end = Offset(tickEndX.toFloat(), tickEndY.toFloat()),
                    strokeWidth = if (i % 5 == 0) 3f else 1f,
                    cap = StrokeCap.Round
                )
            }

            // This uses the same angle formula as the fill, so the needle tip lines up with the
            // end of the fill. At 0 the needle points along 150 degrees; at 100 it points along 30
            // degrees.
            val needleAngle = startAngle + (normalizedPercent.toFloat() / 100) * sweepAngle
            val needleLength = radius
            val needleEndX = centerX + needleLength * cos(needleAngle * PI / 180)
            val needleEndY = centerY + needleLength * sin(needleAngle * PI / 180)

            drawLine(
                color = Color.Red,
                start = Offset(centerX, centerY),
                end = Offset(needleEndX.toFloat(), needleEndY.toFloat()),
                strokeWidth = 4f,
                cap = StrokeCap.Round
            )

            // The 10 px hub is drawn last on the canvas, so it covers the needle's base at the
            // center.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White, Color.Gray),
                    center = Offset(centerX, centerY),
                    radius = 10f
                ),
                radius = 10f,
                center = Offset(centerX, centerY)
            )
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Shows the unclamped percent, shifted 20 dp below the center so it sits under the hub
            // rather than on top of it.
            Text(
                text = "$percent%",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.offset(y = 20.dp)
            )
        }
    }
}
