/*
 * Edits the settings tied to the third potentiometer. It reads the stored settings and the live
 * BLE frame as Compose state, then shows three cards: a live card with the raw pot3 percentage and
 * its mapped value, a radio list to choose the controlled variable, and two sliders for the range.
 * Each radio tap and each finished slider drag calls settingsViewModel.updateSetting with a string
 * key. The sliders drag local float copies, so intermediate positions are never sent.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsario.controller.R
import com.welsario.controller.ble.BleConstants
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * POT3: la variable que controla (p3Var), su rango p3Min..p3Max y la lectura en vivo con el valor
 * mapeado que toma la variable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Pot3SettingsScreen(
    settingsViewModel: SettingsViewModel,
    bleViewModel: BleViewModel,
    onBack: () -> Unit
) {
    // Every new settings object recomposes the screen. Its p3Min and p3Max also key the effects
    // below that refresh the slider copies.
    val settings by settingsViewModel.currentSettings.collectAsState()
    // liveData changes with every frame from the device. It feeds the live card and is a key of
    // the mapped-value remember.
    val liveData by bleViewModel.currentData.collectAsState()

    // This float copy is what the slider moves. Plain remember seeds it only once from the stored
    // integer, so the effect below is what keeps it current afterwards.
    var p3Min by remember { mutableStateOf(settings.p3Min.toFloat()) }
    var p3Max by remember { mutableStateOf(settings.p3Max.toFloat()) }
    // The effect runs whenever the stored p3Min changes, for any reason, and overwrites the local
    // copy. A value equal to the previous one leaves the key unchanged, so the copy is not
    // touched.
    LaunchedEffect(settings.p3Min) { p3Min = settings.p3Min.toFloat() }
    // This is the same refresh for p3Max, with its own key, so changing one bound never resets the
    // other slider.
    LaunchedEffect(settings.p3Max) { p3Max = settings.p3Max.toFloat() }

    // Recomputed on every new frame or settings change: both are keys of the remember.
    val mappedValue = remember(liveData, settings) { settingsViewModel.calculatePot3MappedValue() }

    // paddingValues keeps the content clear of the top bar and is applied before verticalScroll.
    // The 16dp side padding comes after it, so it belongs to the scrolled content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.pot3_title)) },
                navigationIcon = { IconButton(onClick = onBack, content = BackIcon) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This 8dp spacer plus the 12dp gap from spacedBy puts 20dp above the first card.
            Spacer(Modifier.height(8.dp))

            // ═══ LECTURA EN VIVO ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.pot3_current), style = MaterialTheme.typography.bodySmall)
                    // pot3 is printed as it comes from the frame, followed by a percent sign, with
                    // no rounding or clamping here.
                    Text("POT3: ${liveData.pot3}%", style = MaterialTheme.typography.bodyMedium)
                    // The name comes from the stored p3Var, not from the frame. It therefore
                    // changes only after a new settings value arrives, even when a radio row was
                    // just tapped.
                    Text(
                        "${settingsViewModel.getPot3VariableName(settings.p3Var)}: $mappedValue",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            // ═══ VARIABLE ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.pot3_variable), style = MaterialTheme.typography.titleMedium)
                    // There is one row per key of POT3_VARIABLES, in the map's iteration order. A
                    // row is selected when its key equals settings.p3Var, so if p3Var matches no
                    // key, no row is selected.
                    BleConstants.POT3_VARIABLES.keys.forEach { code ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = settings.p3Var == code,
                                    onClick = { settingsViewModel.updateSetting("p3Var", code) },
                                    role = Role.RadioButton
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With onClick set to null the radio button only shows state. The tap
                            // is handled once, by the row's selectable, so the whole row is the
                            // touch target.
                            RadioButton(selected = settings.p3Var == code, onClick = null)
                            Text(settingsViewModel.getPot3VariableName(code), modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }

            // ═══ RANGO ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.pot3_min), style = MaterialTheme.typography.titleMedium)
                    // p3Min is sent only from onValueChangeFinished, so one drag produces one
                    // updateSetting call. toInt() truncates, so 42.7 would be sent as 42.
                    AlfaSlider(
                        label = "p3Min",
                        value = p3Min,
                        onValueChange = { p3Min = it },
                        onValueChangeFinished = { settingsViewModel.updateSetting("p3Min", p3Min.toInt()) },
                        valueRange = 0f..100f,
                        steps = 99,
                        valueDisplay = { "${p3Min.toInt()}" }
                    )
                    Text(stringResource(R.string.pot3_max), style = MaterialTheme.typography.titleMedium)
                    // This slider follows the same scheme as p3Min but under the p3Max key. The
                    // label shows the truncated local value while dragging.
                    AlfaSlider(
                        label = "p3Max",
                        value = p3Max,
                        onValueChange = { p3Max = it },
                        onValueChangeFinished = { settingsViewModel.updateSetting("p3Max", p3Max.toInt()) },
                        valueRange = 0f..100f,
                        steps = 99,
                        valueDisplay = { "${p3Max.toInt()}" }
                    )
                }
            }

            // This bottom spacer keeps the last card from sitting flush against the end of the
            // scrolled content.
            Spacer(Modifier.height(16.dp))
        }
    }
}
