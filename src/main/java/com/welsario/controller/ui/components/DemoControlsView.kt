/*
 * Lets a user drive a BleDemoManager by hand through four vertical drag sliders on a panel that
 * collapses into a round button and back. DemoControlsView holds the slider values as Compose
 * state. It pushes them to the manager once on first composition, then forwards each drag update
 * to the matching setter as an Int. VerticalSlider draws one 0–100 track, turns vertical drag
 * distance into value changes and reports them upward through callbacks. It keeps its own copy of
 * the value so the thumb follows the finger, and it takes the parent's value again whenever that
 * value changes.
 */
package com.welsario.controller.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.welsario.controller.ble.BleDemoManager
import kotlin.math.roundToInt

/**
 * The panel and the collapsed button share one centred Box, and their visibility flags are
 * opposite, so one animates out while the other animates in.
 */
@Composable
fun DemoControlsView(
    demoManager: BleDemoManager,
    modifier: Modifier = Modifier
) {
    // Starts expanded; the header button sets it to false and the floating button sets it back to
    // true.
    var isExpanded by remember { mutableStateOf(true) }
    // The trigger rests at 0 and is put back to 0 after every drag, while the three pots start at
    // the midpoint 50 and stay wherever they are left.
    var triggerValue by remember { mutableFloatStateOf(0f) }
    var pot1Value by remember { mutableFloatStateOf(50f) }
    var pot2Value by remember { mutableFloatStateOf(50f) }
    var pot3Value by remember { mutableFloatStateOf(50f) }

    // Push the initial values to the demo manager
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the view enters composition and not on
        // recomposition; without it the manager would get no values until the first drag. toInt
        // truncates, so 50f is sent as 50.
        demoManager.setTriggerValue(triggerValue.toInt())
        demoManager.setPot1Value(pot1Value.toInt())
        demoManager.setPot2Value(pot2Value.toInt())
        demoManager.setPot3Value(pot3Value.toInt())
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        AnimatedVisibility(
            visible = isExpanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(10.dp, MaterialTheme.shapes.medium),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                tonalElevation = 2.dp
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Controles Demo",
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Collapsing only hides the panel; the remembered values survive, so
                        // reopening shows the same slider positions.
                        IconButton(
                            onClick = { isExpanded = false },
                            content = DemoControlsViewSingletons.collapseIcon
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Sliders
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // Trigger Slider
                        VerticalSlider(
                            value = triggerValue,
                            onValueChange = {
                                triggerValue = it
                                demoManager.setTriggerValue(it.toInt())
                            },
                            label = "Gatillo",
                            onValueChangeFinished = {
                                triggerValue = 0f
                                demoManager.setTriggerValue(0)
                            }
                        )

                        // Pot Sliders
                        VerticalSlider(
                            value = pot1Value,
                            onValueChange = {
                                pot1Value = it
                                demoManager.setPot1Value(it.toInt())
                            },
                            label = "Potencia"
                        )

                        // Pot sliders pass no onValueChangeFinished, so releasing the thumb leaves
                        // the value in place. A drag that lands on 72.8 sends 72 to the manager,
                        // while the slider's label shows 73.
                        VerticalSlider(
                            value = pot2Value,
                            onValueChange = {
                                pot2Value = it
                                demoManager.setPot2Value(it.toInt())
                            },
                            label = "Curva"
                        )

                        VerticalSlider(
                            value = pot3Value,
                            onValueChange = {
                                pot3Value = it
                                demoManager.setPot3Value(it.toInt())
                            },
                            label = "Pot 3"
                        )
                    }
                }
            }
        }

        // Collapsed state button
        AnimatedVisibility(
            visible = !isExpanded,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Shown only while collapsed; tapping it sets isExpanded, so the panel expands back in
            // and this button fades out.
            FloatingActionButton(
                onClick = { isExpanded = true },
                modifier = Modifier
                    .size(64.dp)
                    .shadow(8.dp, CircleShape),
                containerColor = MaterialTheme.colorScheme.primary,
                content = DemoControlsViewSingletons.expandIcon
            )
        }
    }
}

/**
 * Values are on a 0–100 scale. onValueChange receives every clamped drag step, and
 * onValueChangeFinished, when given, runs when a drag ends or is cancelled.
 */
@Composable
private fun VerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    onValueChangeFinished: (() -> Unit)? = null
) {
    // Local copy that the drag handler writes directly, so the thumb and the number move on each
    // drag event without waiting for the parent to pass the value back.
    var currentValue by remember { mutableFloatStateOf(value) }

    // Restarts whenever the parent's value changes and overwrites the local copy; this is how the
    // trigger's reset to 0 in onValueChangeFinished brings its thumb back down.
    LaunchedEffect(value) {
        currentValue = value
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Track length that maps to the full 0–100 range; drag deltas are divided by its size in
        // pixels.
        val sliderHeight = 250.dp
        val thumbSize = 34.dp
        // Touch area around the visible 34dp circle; it also sets the width of the slider column.
        val thumbTouchSize = 60.dp
        val trackWidth = 12.dp
        // Measured from the bottom of the outer box, with a 17dp base that matches the track's
        // upward offset. For 50 this gives 17 + 0.5 × 250 = 142dp, and for 100 it gives 267dp, the
        // top of the track.
        val filledHeight = 17.dp + (currentValue / 100f * sliderHeight)

        // 250 + 34 = 284dp tall, which leaves headroom above the track. Every child aligns to the
        // bottom centre, and the children are laid down in the order track, thumb, fill.
        Box(
            modifier = Modifier
                .width(thumbTouchSize)
                .height(sliderHeight + thumbSize),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Track background
            Box(
                modifier = Modifier
                    .width(trackWidth)
                    .height(sliderHeight)
                    .clip(RoundedCornerShape(trackWidth / 2))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .align(Alignment.BottomCenter)
                    .offset(y = -17.dp)
            )

            // Thumb
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = -filledHeight)
                    .size(thumbTouchSize)
                    .pointerInput(Unit) {
                        // Only vertical motion is used. Screen y grows downward, so the sign is
                        // flipped to make upward drags raise the value: dragging up 25dp adds
                        // -(-25)/250 × 100 = +10. Each step is added to the current value rather
                        // than to the drag's starting value, and the sum is clamped to 0..100.
                        // consume stops the same movement from reaching parent gesture handlers.
                        detectDragGestures(
                            onDragEnd = {
                                onValueChangeFinished?.invoke()
                            },
                            onDragCancel = {
                                onValueChangeFinished?.invoke()
                            },
                            onDrag = { change, offset ->
                                change.consume()
                                val deltaY = -offset.y / sliderHeight.toPx() * 100f
                                val newValue = (currentValue + deltaY).coerceIn(0f, 100f)
                                currentValue = newValue
                                onValueChange(newValue)
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Visible thumb circle, centred in the 60dp touch box by the parent's
                // contentAlignment.
                Box(
                    modifier = Modifier
                        .size(thumbSize)
                        .shadow(4.dp, CircleShape)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                )
            }

            // Track fill
            Box(
                modifier = Modifier
                    .width(trackWidth)
                    .height(filledHeight)
                    .background(
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(trackWidth / 2)
                    )
                    .align(Alignment.BottomCenter)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall
        )

        // Shows the rounded value, so it can be one higher than the truncated Int that
        // DemoControlsView sends. For example, 49.6 shows 50 but sends 49.
        Text(
            text = currentValue.roundToInt().toString(),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
