/*
 * Builds the parts of the curve-shape screen: a back button, a summary card with the power-curve
 * chart, and the desp and cBase slider cards. Both slider cards go through one private helper. The
 * helper keeps its own copy of the slider value, forwards each movement to the caller, and commits
 * the whole number through the view-model method it is given once the drag ends.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsario.controller.R
import com.welsario.controller.data.PositionData
import com.welsario.controller.data.SettingsData
import com.welsario.controller.ui.components.PowerCurveChart
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * Back button for the top bar, using the shared back icon as its content.
 */
@Composable
fun CurveShapeNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack, content = CurveShapeScreenSingletons.backIcon)
}

/**
 * Resumen en vivo: la curva con los valores locales y la posición actual.
 */
@Composable
fun CurveShapeSummaryCard(settings: SettingsData, currentData: PositionData) {
    // A text line above a 160dp chart. Both take the same settings and currentData, so the printed
    // numbers and the drawn curve match.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        // Prints desp and cBase from settings and positionP from the live data, for example
        // Inflexión 40% · Curva base 60% · Posición 12%.
        Text(
            "Inflexión ${settings.desp}% · Curva base ${settings.cBase}% · Posición ${currentData.positionP}%",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )
        PowerCurveChart(settings, currentData, Modifier.height(160.dp))
    }
}

/**
 * Binds the helper to desp: the inflection-point title, the label desp, and updateDisplacement on
 * this view model instance as the commit.
 */
@Composable
fun CurveShapeDespContent(
    isDespControlledByPot3: Boolean,
    despPot3MappedValue: Int,
    settingsViewModel: SettingsViewModel,
    localDesp: Float,
    onLocalDespChange: (Float) -> Unit
) = CurveShapeSliderContent(
    R.string.map_inflection_point, "desp", isDespControlledByPot3, despPot3MappedValue,
    localDesp, onLocalDespChange, settingsViewModel::updateDisplacement
)

/**
 * Same wiring for cBase, which commits through updateCurveBase.
 */
@Composable
fun CurveShapeCBaseContent(
    isCBaseControlledByPot3: Boolean,
    cBasePot3MappedValue: Int,
    settingsViewModel: SettingsViewModel,
    localCBase: Float,
    onLocalCBaseChange: (Float) -> Unit
) = CurveShapeSliderContent(
    R.string.map_curve_base, "cBase", isCBaseControlledByPot3, cBasePot3MappedValue,
    localCBase, onLocalCBaseChange, settingsViewModel::updateCurveBase
)

/**
 * One curve setting: its slider, disabled while POT3 controls it, commits when the edit ends.
 */
@Composable
private fun CurveShapeSliderContent(
    titleId: Int,
    label: String,
    isControlledByPot3: Boolean,
    pot3MappedValue: Int,
    localValue: Float,
    onLocalValueChange: (Float) -> Unit,
    commit: (Int) -> Unit
) {
    // The slider's last value, read when the edit ends (the parameter may not be recomposed yet).
    var value by remember(localValue) { mutableStateOf(localValue) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(titleId), style = MaterialTheme.typography.titleMedium)
        if (isControlledByPot3) {
            Text(stringResource(R.string.pot3_controlled), style = MaterialTheme.typography.bodySmall)
        }
        // Each movement updates both the internal copy and the caller's state. On release, commit
        // receives value.toInt(), so 63.0 becomes 63, and steps 99 over 0..100 keeps the thumb on
        // whole numbers.
        AlfaSlider(
            label = label,
            value = value,
            onValueChange = { value = it; onLocalValueChange(it) },
            onValueChangeFinished = { commit(value.toInt()) },
            valueRange = 0f..100f,
            steps = 99,
            valueDisplay = { "$pot3MappedValue%" },
            enabled = !isControlledByPot3
        )
    }
}
