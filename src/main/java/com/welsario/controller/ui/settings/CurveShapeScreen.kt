/*
 * Shows and edits two curve parameters, desp and cBase, alongside live BLE data. The screen
 * collects the current data and settings as Compose state and keeps local float copies of both
 * parameters; these are reset whenever the stored value changes. For each parameter it picks a
 * displayed value: the Pot3 mapping when Pot3 controls that parameter, otherwise the local copy. A
 * fixed summary card sits above a scrolling column of one card per parameter, and each card writes
 * edits back through a callback that updates the local copy.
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
import androidx.compose.ui.unit.dp
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * The local copies are held with remember, so they survive recomposition but start again from the
 * stored settings when the screen re-enters composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurveShapeScreen(
    bleViewModel: BleViewModel,
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    // Each new emission from either flow recomposes the screen, and currentData and settings also
    // key the Pot3 remember blocks below.
    val currentData by bleViewModel.currentData.collectAsState()
    val settings by settingsViewModel.currentSettings.collectAsState()
    
    // Without a key, remember reads settings.desp only on the first composition, so the
    // LaunchedEffect below is what pulls in later changes.
    var localDesp by remember { mutableStateOf(settings.desp.toFloat()) }
    var localCBase by remember { mutableStateOf(settings.cBase.toFloat()) }
    
    // Sync local state when settings change externally
    LaunchedEffect(settings.desp) { localDesp = settings.desp.toFloat() }
    // Each effect is keyed on one field, so a change to any other setting leaves the local value
    // alone. For example, if cBase changes from 40 to 55 elsewhere, localCBase becomes 55f.
    LaunchedEffect(settings.cBase) { localCBase = settings.cBase.toFloat() }
    
    // Displayed value of each parameter: the Pot3 mapped value when Pot3 controls it, else the local value
    val isDespControlledByPot3 = settingsViewModel.isVariableControlledByPot3("desp")
    // The mapped value is recomputed only when currentData or settings changes.
    // calculatePot3MappedValue takes no argument, so desp and cBase get the same result when both
    // are controlled.
    val despPot3MappedValue = if (isDespControlledByPot3) {
        remember(currentData, settings) { settingsViewModel.calculatePot3MappedValue() }
    } else {
        // toInt truncates toward zero, so a local value of 12.7f is shown as 12.
        localDesp.toInt()
    }
    
    // The parameter is looked up by the string key "cBase", which must match the name
    // SettingsViewModel uses for Pot3 control.
    val isCBaseControlledByPot3 = settingsViewModel.isVariableControlledByPot3("cBase")
    val cBasePot3MappedValue = if (isCBaseControlledByPot3) {
        remember(currentData, settings) { settingsViewModel.calculatePot3MappedValue() }
    } else {
        localCBase.toInt()
    }
    
    // Settings with the local slider values, for the real-time summary
    val summarySettings = settings.copy(
        cBase = localCBase.toInt(),
        desp = localDesp.toInt()
    )
    
    // The summary card gets summarySettings, which hold the local values even when Pot3 controls a
    // parameter. Each control card instead gets the displayed value chosen above.
    Scaffold(
        topBar = {
            TopAppBar(
                title = CurveShapeScreenSingletons.title,
                navigationIcon = { CurveShapeNavigationIcon(onBack) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top
        ) {
            // Real-time summary card, kept above the scrolling area
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 8.dp),
                content = { CurveShapeSummaryCard(summarySettings, currentData) }
            )
        
            // Only this inner column scrolls, so the summary card stays in view. Each card here
            // uses tertiaryContainer while Pot3 controls its parameter and surfaceVariant
            // otherwise.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // DESP Control
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isDespControlledByPot3) 
                            MaterialTheme.colorScheme.tertiaryContainer 
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    content = {
                        CurveShapeDespContent(
                            isDespControlledByPot3 = isDespControlledByPot3,
                            despPot3MappedValue = despPot3MappedValue,
                            settingsViewModel = settingsViewModel,
                            localDesp = localDesp,
                            onLocalDespChange = { localDesp = it }
                        )
                    }
                )
                
                // C_BASE Control
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isCBaseControlledByPot3) 
                            MaterialTheme.colorScheme.tertiaryContainer 
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    content = {
                        CurveShapeCBaseContent(
                            isCBaseControlledByPot3 = isCBaseControlledByPot3,
                            cBasePot3MappedValue = cBasePot3MappedValue,
                            settingsViewModel = settingsViewModel,
                            localCBase = localCBase,
                            onLocalCBaseChange = { localCBase = it }
                        )
                    }
                )
                
                // Leaves room below the last card so it does not sit flush against the bottom edge
                // when scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
