/*
 * Shows an acceleration settings form with sliders for sens, acAnt, tcAct, tcTim, tcFrq and tcPrc,
 * and sends each value to SettingsViewModel when the user releases the slider. Stored settings and
 * live BLE data are collected as Compose state, and each slider edits a local copy that is reset
 * whenever the matching stored field changes. When pot3 controls sens or tcPrc, that slider is
 * disabled and its label shows a value from calculatePot3MappedValue instead. The three TC cards
 * appear only while tcAct is nonzero.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * Pantalla de aceleración.
 *
 * Variables: sens, acAnt, tcAct y, solo si tcAct != 0, tcTim, tcFrq y tcPrc.
 * sens y tcPrc pueden estar controlados por pot3; en ese caso se muestra
 * el valor mapeado de pot3 y el slider queda deshabilitado.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccelerationScreen(
    viewModel: SettingsViewModel,
    bleViewModel: BleViewModel,
    onBack: () -> Unit
) {
    // Each new emission from either flow recomposes the screen; liveData is read only as a
    // remember key for the pot3 values below.
    val settings by viewModel.currentSettings.collectAsState()
    val liveData by bleViewModel.currentData.collectAsState()

    // These remember calls have no keys, so they read settings only on first composition; the
    // LaunchedEffect lines below keep them in step afterwards.
    var sens  by remember { mutableStateOf(settings.sens.toFloat()) }
    var acAnt by remember { mutableStateOf(settings.acAnt) }
    var tcAct by remember { mutableStateOf(settings.tcAct) }
    var tcTim by remember { mutableStateOf(settings.tcTim) }
    var tcFrq by remember { mutableStateOf(settings.tcFrq) }
    var tcPrc by remember { mutableStateOf(settings.tcPrc) }

    // Each effect is keyed on one stored field and runs again when that field changes, for example
    // after an update call or a new read from the device, overwriting the local copy even if the
    // user is mid-drag.
    LaunchedEffect(settings.sens)  { sens  = settings.sens.toFloat() }
    LaunchedEffect(settings.acAnt) { acAnt = settings.acAnt }
    LaunchedEffect(settings.tcAct) { tcAct = settings.tcAct }
    LaunchedEffect(settings.tcTim) { tcTim = settings.tcTim }
    LaunchedEffect(settings.tcFrq) { tcFrq = settings.tcFrq }
    LaunchedEffect(settings.tcPrc) { tcPrc = settings.tcPrc }

    // Usar SettingsViewModel para mapeo pot3
    val isSensPot3 = viewModel.isVariableControlledByPot3("sens")
    // The remember is keyed on liveData and settings, so the mapped value is recomputed on each
    // new BLE frame or settings change. When pot3 does not control sens, the local slider value is
    // truncated to an int, which is exact because the slider snaps to whole numbers.
    val pot3SensValue = if (isSensPot3) remember(liveData, settings) { viewModel.calculatePot3MappedValue() } else sens.toInt()
    // calculatePot3MappedValue takes no argument, so if pot3 controls both sens and tcPrc, both
    // labels show the same number; otherwise the local tcPrc is shown.
    val isTcPrcPot3 = viewModel.isVariableControlledByPot3("tcPrc")
    val pot3TcPrcValue = if (isTcPrcPot3) remember(liveData, settings) { viewModel.calculatePot3MappedValue() } else tcPrc

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Aceleración",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // "Volver" is the content description that accessibility services read for
                        // the back button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
                    }
                }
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
            // This spacer sits above the 12 dp gap from spacedBy, so the first card starts a
            // little below the app bar.
            Spacer(Modifier.height(8.dp))

            // ═══ SENS ══════════════════════════════════════════════
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (isSensPot3)
                        MaterialTheme.colorScheme.tertiaryContainer
                    else
                        MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // The tertiary container colour set above marks this card as pot3-controlled.
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Sensibilidad (sens)", style = MaterialTheme.typography.titleMedium)
                    // With steps = 9 over 0..10 there are 11 stops one unit apart (10 / (9 + 1) =
                    // 1), so sens.toInt() loses nothing. Only onValueChangeFinished calls
                    // updateSens, so intermediate drag values are never sent. A shown value of 0
                    // reads "OFF (0)".
                    AlfaSlider(
                        label = "sens",
                        value = sens,
                        onValueChange = { sens = it },
                        onValueChangeFinished = { viewModel.updateSens(sens.toInt()) },
                        valueRange = 0f..10f,
                        steps = 9,  // 0-10
                        valueDisplay = {
                            if (pot3SensValue == 0) "OFF (0)"
                            else "$pot3SensValue"
                        },
                        enabled = !isSensPot3
                    )
                }
            }

            // ═══ ACANT ═════════════════════════════════════════════
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Pasos Anticipación (acAnt)", style = MaterialTheme.typography.titleMedium)
                    Text("Sube objetivos · legal ANT: 2", style = MaterialTheme.typography.bodySmall)
                    // This slider has no steps, so it moves continuously and toInt truncates; a
                    // thumb at 12.9 stores 12. The label shows the truncated int, not the raw
                    // float.
                    AlfaSlider(
                        label = "acAnt",
                        value = acAnt.toFloat(),
                        onValueChange = { acAnt = it.toInt() },
                        onValueChangeFinished = { viewModel.updateAcAnt(acAnt) },
                        valueRange = 1f..255f,
                        valueDisplay = { "$acAnt" }
                    )
                }
            }

            // ═══ TCACT ═════════════════════════════════════════════
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Pasos Aceleración (tcAct)", style = MaterialTheme.typography.titleMedium)
                    Text("Sube velocidad TC · legal ACT: 2", style = MaterialTheme.typography.bodySmall)
                    // The range starts at 1, so dragging can never produce 0. The TC section below
                    // therefore hides only while the value loaded from settings is 0.
                    AlfaSlider(
                        label = "tcAct",
                        value = tcAct.toFloat(),
                        onValueChange = { tcAct = it.toInt() },
                        onValueChangeFinished = { viewModel.updateTcAct(tcAct) },
                        valueRange = 1f..50f,
                        valueDisplay = { "$tcAct" }
                    )
                }
            }

            // ═══ SECCIÓN TC — solo visible si tcAct != 0 ═══
            if (tcAct != 0) {

                // ═══ TCTIM ═════════════════════════════════════
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    // The three TC cards use the secondary container colour, which sets them apart
                    // from the always-visible cards above.
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Tiempo TC (tcTim) ms", style = MaterialTheme.typography.titleMedium)
                        Text("Entre pasos + total impulso · legal: 1", style = MaterialTheme.typography.bodySmall)
                        // The label adds a "ms" suffix; as with acAnt, the continuous 1..1000 drag
                        // is truncated to whole values before updateTcTim is called.
                        AlfaSlider(
                            label = "tcTim",
                            value = tcTim.toFloat(),
                            onValueChange = { tcTim = it.toInt() },
                            onValueChangeFinished = {
                                viewModel.updateTcTim(tcTim)
                            },
                            valueRange = 1f..1000f,
                            valueDisplay = { "$tcTim ms" }
                        )
                    }
                }

                // ═══ TCFRQ ═════════════════════════════════════
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Frecuencia TC (tcFrq)", style = MaterialTheme.typography.titleMedium)
                        Text("Pasos/s del algoritmo adaptativo", style = MaterialTheme.typography.bodySmall)
                        // This slider works the same way as tcTim: continuous 1..1000, truncated
                        // on each change, and sent to updateTcFrq only when released.
                        AlfaSlider(
                            label = "tcFrq",
                            value = tcFrq.toFloat(),
                            onValueChange = { tcFrq = it.toInt() },
                            onValueChangeFinished = {
                                viewModel.updateTcFrq(tcFrq)
                            },
                            valueRange = 1f..1000f,
                            valueDisplay = { "$tcFrq" }
                        )
                    }
                }

                // ═══ TCPRC ═════════════════════════════════════
                // Puede estar controlado por pot3.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isTcPrcPot3)
                            MaterialTheme.colorScheme.tertiaryContainer
                        else
                            MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Potencia TC (tcPrc %)", style = MaterialTheme.typography.titleMedium)
                        Text("Intensidad del impulso de corrección", style = MaterialTheme.typography.bodySmall)
                        // The thumb stays bound to the local tcPrc even under pot3 control, so the
                        // disabled thumb shows the stored value while the label shows the
                        // pot3-mapped one.
                        AlfaSlider(
                            label = "tcPrc",
                            value = tcPrc.toFloat(),
                            onValueChange = { tcPrc = it.toInt() },
                            onValueChangeFinished = {
                                viewModel.updateTcPrc(tcPrc)
                            },
                            valueRange = 0f..100f,
                            valueDisplay = { "$pot3TcPrcValue%" },
                            enabled = !isTcPrcPot3
                        )
                    }
                }
            }

            // This spacer leaves room below the last visible card at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}
