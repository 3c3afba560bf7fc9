/*
 * Lets the user pick the brake type, the brake percentage (shown only for the percentage type),
 * the straight-braking mode and whether anticipation is on. Stored values come from
 * settingsViewModel.currentSettings. The chips and the switch read those values directly and send
 * each change by key through updateSetting, so they change state only after the view model emits
 * new settings. The percentage slider instead keeps a local float while it is dragged and commits
 * once when it is released.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import com.welsario.controller.R
import com.welsario.controller.ble.BleConstants
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * Freno: tipo (máximo / porcentual), brPrc para el tipo porcentual, frenado recto brRct y
 * anticipación brAnt. brPrc puede estar controlado por pot3.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun BrakeSettingsScreen(
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    // Collected as Compose state, so every new settings emission recomposes the whole screen.
    val settings by settingsViewModel.currentSettings.collectAsState()

    // Local slider copy. remember has no key here, so the copy is seeded once and afterwards only
    // the effect below resyncs it.
    var brPrc by remember { mutableStateOf(settings.brPrc.toFloat()) }
    // Runs again whenever the stored brPrc changes, for example after a commit, and overwrites the
    // local value. An emission that keeps the same brPrc leaves a drag in progress untouched.
    LaunchedEffect(settings.brPrc) { brPrc = settings.brPrc.toFloat() }

    // Checked on every recomposition. When true, the slider is disabled and its card uses the
    // tertiary container colour.
    val isBrPrcPot3 = settingsViewModel.isVariableControlledByPot3("brPrc")
    // Number shown beside the slider: the pot3-mapped value when pot3 controls brPrc, otherwise
    // the local value cut to an integer, so a thumb at 42.7 reads 42.
    val brPrcDisplay = if (isBrPrcPot3) settingsViewModel.calculatePot3MappedValue() else brPrc.toInt()

    // In the content column, padding(paddingValues) comes before verticalScroll so the scrolling
    // area starts below the top bar. The 16dp horizontal padding comes after it, so it indents the
    // scrolled content itself.
    Scaffold(
        topBar = {
            TopAppBar(
                title = BrakeSettingsScreenSingletons.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = BrakeSettingsScreenSingletons.backIcon)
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
            // Together with the column's 12dp spacing, this places the first card 8 + 12 = 20dp
            // below the top of the content.
            Spacer(Modifier.height(8.dp))

            // ═══ TIPO DE FRENO ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.brake_type), style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selection compares against settings.brTip rather than a local copy, so a
                        // tapped chip shows as selected only after updateSetting leads to a new
                        // emission.
                        FilterChip(
                            selected = settings.brTip == BleConstants.BRAKE_TYPE_MAX,
                            onClick = { settingsViewModel.updateSetting("brTip", BleConstants.BRAKE_TYPE_MAX) },
                            label = BrakeSettingsScreenSingletons.maxLabel
                        )
                        // Choosing the percentage type makes the brPrc card below appear once the
                        // new settings arrive.
                        FilterChip(
                            selected = settings.brTip == BleConstants.BRAKE_TYPE_PERCENTAGE,
                            onClick = { settingsViewModel.updateSetting("brTip", BleConstants.BRAKE_TYPE_PERCENTAGE) },
                            label = BrakeSettingsScreenSingletons.percentageLabel
                        )
                    }
                }
            }

            // ═══ BRPRC — solo con freno porcentual ═══
            if (settings.brTip == BleConstants.BRAKE_TYPE_PERCENTAGE) {
                // Rendered only for the percentage type. While the card is hidden, the remembered
                // brPrc stays alive at screen level, so the card comes back with the last local
                // value.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isBrPrcPot3)
                            MaterialTheme.colorScheme.tertiaryContainer
                        else
                            MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.brake_percentage), style = MaterialTheme.typography.titleMedium)
                        if (isBrPrcPot3) {
                            Text(stringResource(R.string.pot3_controlled), style = MaterialTheme.typography.bodySmall)
                        }
                        // Drags change only brPrc. The value is sent once, as an integer, when the
                        // gesture ends, so a full sweep of the track produces a single
                        // updateSetting call.
                        AlfaSlider(
                            label = "brPrc",
                            value = brPrc,
                            onValueChange = { brPrc = it },
                            onValueChangeFinished = { settingsViewModel.updateSetting("brPrc", brPrc.toInt()) },
                            valueRange = 0f..100f,
                            steps = 99,
                            valueDisplay = { "$brPrcDisplay%" },
                            enabled = !isBrPrcPot3
                        )
                    }
                }
            }

            // ═══ FRENADO RECTO ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.brake_straight), style = MaterialTheme.typography.titleMedium)
                    // FlowRow wraps the four chips onto further lines when they do not fit in one
                    // row.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair links a brRct mode constant to its label resource. The list
                        // order is the chip order, and the chip whose mode equals settings.brRct
                        // is the selected one.
                        listOf(
                            BleConstants.BRAKE_STRAIGHT_OFF to R.string.brake_straight_off,
                            BleConstants.BRAKE_STRAIGHT_LONG to R.string.brake_straight_long,
                            BleConstants.BRAKE_STRAIGHT_SHORT to R.string.brake_straight_short,
                            BleConstants.BRAKE_STRAIGHT_ALL to R.string.brake_straight_all
                        ).forEach { (mode, textId) ->
                            FilterChip(
                                selected = settings.brRct == mode,
                                onClick = { settingsViewModel.updateSetting("brRct", mode) },
                                label = { Text(stringResource(textId)) }
                            )
                        }
                    }
                }
            }

            // ═══ ANTICIPACIÓN ═══
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(R.string.brake_anticipation), style = MaterialTheme.typography.titleMedium)
                    // The switch reads anticipacionFreno but writes under the key brAnt, sending 1
                    // for on and 0 for off. It moves only when new settings arrive.
                    Switch(
                        checked = settings.anticipacionFreno,
                        onCheckedChange = { settingsViewModel.updateSetting("brAnt", if (it) 1 else 0) }
                    )
                }
            }

            // Leaves a gap below the last card at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}
