/*
 * Shows and previews the robot's power settings. The stored values from SettingsViewModel are
 * copied into local float state. Live BLE readings (pot1, pot2) are combined with them to work out
 * effective, relative and maximum power, and the results go to separate summary and field
 * composables. Each emission from either flow recomposes the screen and recomputes every derived
 * value. The local copies are written only by the keyed effects, which reset them whenever the
 * matching stored setting changes.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.SettingsViewModel
import kotlin.math.max
import kotlin.math.min

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerSettingsScreen(
    viewModel: SettingsViewModel,
    bleViewModel: BleViewModel,
    onBack: () -> Unit
) {
    // collectAsState recomposes on every BLE emission, so the power figures below follow the
    // potentiometers live.
    val bleData by bleViewModel.currentData.collectAsState()
    val settings by viewModel.currentSettings.collectAsState()
    
    // remember reads the setting only on first composition. Without the LaunchedEffects below,
    // later changes to the stored value would never reach these locals.
    var localPBase by remember { mutableStateOf(settings.pBase.toFloat()) }
    var localPMarg by remember { mutableStateOf(settings.pMarg.toFloat()) }
    var localPMax by remember { mutableStateOf(settings.pMax.toFloat()) }
    var localCMarg by remember { mutableStateOf(settings.cMarg.toFloat()) }

    // Each effect is keyed on one stored value, so it runs again only when that value changes. For
    // example, pBase going from 40 to 55 restarts this effect and sets localPBase to 55f.
    LaunchedEffect(settings.pBase) { localPBase = settings.pBase.toFloat() }
    LaunchedEffect(settings.pMarg) { localPMarg = settings.pMarg.toFloat() }
    LaunchedEffect(settings.pMax) { localPMax = settings.pMax.toFloat() }
    LaunchedEffect(settings.cMarg) { localCMarg = settings.cMarg.toFloat() }

    // When pot3 drives pBase, the shown base comes from calculatePot3MappedValue, recomputed
    // whenever bleData or settings change. Otherwise the local value is shown, truncated to Int.
    val isPot3BaseActive = viewModel.isVariableControlledByPot3("pBase")
    val displayPBaseValue = if (isPot3BaseActive) remember(bleData, settings) { viewModel.calculatePot3MappedValue() } else localPBase.toInt()

    // Fields not listed keep their stored values. toInt truncates, so 42.7f becomes 42.
    val currentPreviewSettings = settings.copy(
        pBase = localPBase.toInt(),
        pMarg = localPMarg.toInt(),
        pMax  = localPMax.toInt(),
        cMarg = localCMarg.toInt()
    )

    // Cálculos para visualización
    val potEfectiva = max(
        localPBase.toDouble() + (((bleData.pot1 / 100.0) * 2.0 - 1.0) * localPMarg.toDouble()),
        0.0
    )
    // Both pots map their 0..100 reading to a factor from -1 to 1 via pot/100*2-1, which scales
    // the margin. Effective example: pot1=75 gives 0.5, so pBase 40 and pMarg 20 yield 50, and
    // pot1=0 yields 20. It is floored at 0. Curve example: pot2=50 gives factor 0, so pMax 30
    // stays 30. This raw value can be negative.
    val potMaxCurva = localPMax.toDouble() + (((bleData.pot2 / 100.0) * 2.0 - 1.0) * localCMarg.toDouble())
    // Floored at 0 so a large negative curve margin cannot subtract from the effective power.
    val potRelativa = max(potMaxCurva, 0.0)
    // Capped at 100. With 50 effective and 30 relative this gives 80, but 50 plus 60 gives 100.
    val maxPot = min(potEfectiva + potRelativa, 100.0)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ajustes de Potencia") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // "Volver" is the icon's content description, read by accessibility
                        // services.
                        Icon(Icons.Default.ArrowBack, "Volver")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            
            // Resumen Superior
            Card(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The summary receives the preview built from the local values, so it reflects
                // them rather than the stored settings object directly.
                PowerSettingsSummary(currentPreviewSettings, bleData)
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Live Robot Potentials (Recuadros Pequeños)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Equal weights split the row width evenly between the two live cards after
                    // the 10dp gap.
                    Card(
                        modifier = Modifier.weight(1f),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                    ) {
                        PowerSettingsEffective(potEfectiva, bleData)
                    }
                    Card(
                        modifier = Modifier.weight(1f),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                    ) {
                        PowerSettingsRelative(potRelativa, bleData)
                    }
                }

                // Campos de Entrada
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isPot3BaseActive) MaterialTheme.colorScheme.tertiaryContainer 
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
                    elevation = CardDefaults.cardElevation(2.dp)
                ) {
                    // The card turns tertiaryContainer while pot3 controls pBase. The field
                    // receives both the displayed value and the local one.
                    PowerSettingsBaseField(isPot3BaseActive, displayPBaseValue, viewModel, localPBase)
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    elevation = CardDefaults.cardElevation(2.dp)
                ) {
                    PowerSettingsMarginField(localPMarg, viewModel)
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    elevation = CardDefaults.cardElevation(2.dp)
                ) {
                    // The max field receives the capped total and the unclamped curve value, so it
                    // can show both.
                    PowerSettingsMaxField(maxPot, potMaxCurva, localPMax, viewModel)
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    elevation = CardDefaults.cardElevation(2.dp)
                ) {
                    PowerSettingsCurveMarginField(localCMarg, viewModel)
                }

                // The trailing spacer keeps the last card from sitting flush against the end of
                // the scroll area.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
