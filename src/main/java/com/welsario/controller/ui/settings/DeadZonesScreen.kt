/*
 * Shows the live trigger position at the top, then sliders for the low and high dead zones. Stored
 * values come from settingsViewModel.currentSettings and the live position from
 * bleViewModel.currentData, and both are collected as state. Each slider edits a local float that
 * follows the stored value and is sent to the view model only when the drag ends.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsario.controller.R
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * Zonas muertas inferior (dzLow) y superior (dzHi), con la posición del gatillo en vivo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeadZonesScreen(
    bleViewModel: BleViewModel,
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    val settings by settingsViewModel.currentSettings.collectAsState()
    // Every new BLE data emission recomposes the screen and refreshes the position card.
    val liveData by bleViewModel.currentData.collectAsState()

    // Local copies that move with the thumb. They are remembered without a key, so only the
    // effects below resync them from settings.
    var dzLow by remember { mutableStateOf(settings.dzLow.toFloat()) }
    var dzHi by remember { mutableStateOf(settings.dzHi.toFloat()) }
    // Each effect is keyed on its own field, so a new dzHi does not reset a dzLow drag in
    // progress, and the other way round.
    LaunchedEffect(settings.dzLow) { dzLow = settings.dzLow.toFloat() }
    LaunchedEffect(settings.dzHi) { dzHi = settings.dzHi.toFloat() }

    // Top bar with the shared title and a back button that calls onBack.
    Scaffold(
        topBar = {
            TopAppBar(
                title = DeadZonesScreenSingletons.title,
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
            // With the 12dp spacing, the live card starts 20dp below the top of the content.
            Spacer(Modifier.height(8.dp))

            // ═══ POSICIÓN EN VIVO ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Prints positionP as the position and positionT as the output, for example
                    // Posición: 30% → Salida: 18%.
                    Text(
                        "Posición: ${liveData.positionP}% → Salida: ${liveData.positionT}%",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Progress is a fraction from 0 to 1, so a positionP of 45 fills 0.45 of the
                    // bar.
                    LinearProgressIndicator(
                        progress = { liveData.positionP / 100f },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            }

            // The two dead-zone cards are identical except for the field they edit and the commit
            // method they call.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.map_deadzone_low), style = MaterialTheme.typography.titleMedium)
                    // The range 0..50 with steps 49 gives 51 positions, one per whole percent. The
                    // label reads the local dzLow, so it follows the drag, and updateDeadZoneLow
                    // receives the integer once on release, so 12.0 becomes 12.
                    AlfaSlider(
                        label = "dzLow",
                        value = dzLow,
                        onValueChange = { dzLow = it },
                        onValueChangeFinished = { settingsViewModel.updateDeadZoneLow(dzLow.toInt()) },
                        valueRange = 0f..50f,
                        steps = 49,
                        valueDisplay = { "${dzLow.toInt()}%" }
                    )
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.map_deadzone_high), style = MaterialTheme.typography.titleMedium)
                    // Same scheme for the high dead zone, committed through updateDeadZoneHigh.
                    AlfaSlider(
                        label = "dzHi",
                        value = dzHi,
                        onValueChange = { dzHi = it },
                        onValueChangeFinished = { settingsViewModel.updateDeadZoneHigh(dzHi.toInt()) },
                        valueRange = 0f..50f,
                        steps = 49,
                        valueDisplay = { "${dzHi.toInt()}%" }
                    )
                }
            }

            // Leaves a gap below the last card.
            Spacer(Modifier.height(16.dp))
        }
    }
}
