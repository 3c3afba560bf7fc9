/*
 * Draws one labelled slider: a header row with the name on the left and a highlighted value on the
 * right, with a full-width slider below it. The caller owns the value. Every thumb movement is
 * reported through onValueChange, and onValueChangeFinished fires once when the gesture ends,
 * which is where callers commit.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Slider de ajuste con su etiqueta y el valor mostrado a la derecha.
 *
 * onValueChange sólo mueve el valor local; onValueChangeFinished es el punto donde el valor se
 * envía. Con enabled = false el slider no se mueve y valueDisplay muestra lo que decide el
 * llamador (p. ej. el valor mapeado de pot3).
 */
@Composable
fun AlfaSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    valueDisplay: () -> String,
    enabled: Boolean = true
) {
    // The column stacks the header over the slider, and both fill the width so the value text and
    // the slider track end at the same right edge.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // valueDisplay is called on every composition, so this text shows whatever the caller
            // computes at that moment, which is not necessarily value. Bold text in the primary
            // colour sets it apart from the label.
            Text(
                valueDisplay(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // steps counts the stops between the two ends, so 0..100 with steps 99 gives 101
        // positions, one per whole number. With enabled = false input is blocked, but value still
        // places the thumb.
        Slider(
            value = value,
            onValueChange = onValueChange,
            onValueChangeFinished = onValueChangeFinished,
            valueRange = valueRange,
            steps = steps,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
