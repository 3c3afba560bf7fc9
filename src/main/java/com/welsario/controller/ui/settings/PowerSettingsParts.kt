/*
 * These are the parts of the power settings screen: a summary with the stored values and a curve
 * chart, two live cards for pot1 and pot2, and four slider fields for pBase, pMarg, pMax and
 * cMarg. The caller computes every derived number and local slider value and passes it in. Each
 * field drags its own copy and sends a single truncated integer through updateSetting when the
 * drag ends. Because that copy is keyed on the caller's value, a new value from outside replaces
 * it, even mid-drag.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
 * Vista previa del mapa de potencia con los valores aún no enviados.
 */
@Composable
fun PowerSettingsSummary(settings: SettingsData, data: PositionData) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        // All four stored values go on one line, and the margins carry no percent sign. For
        // example, pBase 40, pMarg 5, pMax 80 and cMarg 10 give "Base 40% ±5 · Máx 80% ±10".
        Text(
            "Base ${settings.pBase}% ±${settings.pMarg} · Máx ${settings.pMax}% ±${settings.cMarg}",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )
        // The chart gets the same settings and live data as the text above it. Its height is fixed
        // at 160dp, and the column supplies the width.
        PowerCurveChart(settings, data, Modifier.height(160.dp))
    }
}

/**
 * Tarjeta en vivo de la potencia: pot1 real y la base efectiva que resulta.
 */
@Composable
fun PowerSettingsEffective(potEfectiva: Double, data: PositionData) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Potencia", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
        Text("Real: ${data.pot1}%", style = MaterialTheme.typography.bodyMedium)
        // toInt() truncates the caller's effective power, so 57.9 is shown as 57%.
        Text("Efectiva: ${potEfectiva.toInt()}%", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Tarjeta en vivo de la curva: pot2 real y la potencia máxima relativa que resulta.
 */
@Composable
fun PowerSettingsRelative(potRelativa: Double, data: PositionData) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Curva", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
        Text("Real: ${data.pot2}%", style = MaterialTheme.typography.bodyMedium)
        // The relative maximum is computed by the caller and truncated for display, the same way
        // as in the power card.
        Text("Pot Máx: ${potRelativa.toInt()}%", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * pBase. Mientras pot3 lo controla el slider queda deshabilitado y se muestra el valor mapeado.
 */
@Composable
fun PowerSettingsBaseField(
    isPot3BaseActive: Boolean,
    displayPBaseValue: Int,
    viewModel: SettingsViewModel,
    localPBase: Float
) {
    // The slider moves this copy; it is reset whenever the screen's local value changes.
    var value by remember(localPBase) { mutableStateOf(localPBase) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.map_power_base), style = MaterialTheme.typography.titleMedium)
        // The note appears only while pot3 drives pBase, which is the same condition that disables
        // the slider below.
        if (isPot3BaseActive) {
            Text(stringResource(R.string.pot3_controlled), style = MaterialTheme.typography.bodySmall)
        }
        // While pot3 is active the label shows displayPBaseValue and the thumb stays at the local
        // value. Otherwise both follow the drag, for example "40%".
        AlfaSlider(
            label = "pBase",
            value = value,
            onValueChange = { value = it },
            onValueChangeFinished = { viewModel.updateSetting("pBase", value.toInt()) },
            valueRange = 0f..100f,
            steps = 99,
            valueDisplay = { "${if (isPot3BaseActive) displayPBaseValue else value.toInt()}%" },
            enabled = !isPot3BaseActive
        )
    }
}

/**
 * This is the slider field for pMarg. Its local copy follows localPMarg, the label reads ±value%,
 * for example ±5%, and one truncated integer is sent when a drag ends.
 */
@Composable
fun PowerSettingsMarginField(localPMarg: Float, viewModel: SettingsViewModel) {
    var value by remember(localPMarg) { mutableStateOf(localPMarg) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.map_power_margin), style = MaterialTheme.typography.titleMedium)
        AlfaSlider(
            label = "pMarg",
            value = value,
            onValueChange = { value = it },
            onValueChangeFinished = { viewModel.updateSetting("pMarg", value.toInt()) },
            valueRange = 0f..100f,
            steps = 99,
            valueDisplay = { "±${value.toInt()}%" }
        )
    }
}

/**
 * pMax, con la potencia máxima de la curva según pot2 y la potencia total (tope 100).
 */
@Composable
fun PowerSettingsMaxField(
    maxPot: Double,
    potMaxCurva: Double,
    localPMax: Float,
    viewModel: SettingsViewModel
) {
    var value by remember(localPMax) { mutableStateOf(localPMax) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.map_power_max), style = MaterialTheme.typography.titleMedium)
        // Both numbers come from the caller and are truncated for display. For example, 63.4 and
        // 100.0 show as "Curva con pot2: 63% · Total: 100%".
        Text(
            "Curva con pot2: ${potMaxCurva.toInt()}% · Total: ${maxPot.toInt()}%",
            style = MaterialTheme.typography.bodySmall
        )
        // Unlike the pBase slider, this one is always enabled, whatever pot3 controls.
        AlfaSlider(
            label = "pMax",
            value = value,
            onValueChange = { value = it },
            onValueChangeFinished = { viewModel.updateSetting("pMax", value.toInt()) },
            valueRange = 0f..100f,
            steps = 99,
            valueDisplay = { "${value.toInt()}%" }
        )
    }
}

/**
 * This is the slider field for cMarg, built like the pMarg field: a ±value% label and one
 * updateSetting call with the truncated integer at the end of each drag.
 */
@Composable
fun PowerSettingsCurveMarginField(localCMarg: Float, viewModel: SettingsViewModel) {
    // A new localCMarg recreates this copy and discards any position not yet sent.
    var value by remember(localCMarg) { mutableStateOf(localCMarg) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.map_curve_margin), style = MaterialTheme.typography.titleMedium)
        AlfaSlider(
            label = "cMarg",
            value = value,
            onValueChange = { value = it },
            onValueChangeFinished = { viewModel.updateSetting("cMarg", value.toInt()) },
            valueRange = 0f..100f,
            steps = 99,
            valueDisplay = { "±${value.toInt()}%" }
        )
    }
}
