package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BorderOuter
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.welsario.controller.R
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapSettingsScreen(
    navController: NavHostController,
    bleViewModel: BleViewModel,
    settingsViewModel: SettingsViewModel
) {
    // The row reads these State objects inside its cards, so only the cards recompose on new data.
    val currentData = bleViewModel.currentData.collectAsState()
    val settings = settingsViewModel.currentSettings.collectAsState()
    val liveCards = remember(currentData, settings) { MapSettingsRow(currentData, settings) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = MapSettingsScreenSingletons.title,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = MapSettingsScreenSingletons.backIcon)
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // Tarjetas en vivo de potencia y curva
            item { with(liveCards) { Content() } }
            item(content = MapSettingsScreenSingletons.sectionSpacer)
            item(content = MapSettingsScreenSingletons.sectionHeader)
            item { SettingsEntry(stringResource(R.string.map_power_settings), Icons.Default.Bolt) { navController.navigate("power_settings") } }
            item { SettingsEntry(stringResource(R.string.map_curve_shape), Icons.Default.ShowChart) { navController.navigate("curve_shape") } }
            item { SettingsEntry(stringResource(R.string.map_dead_zones), Icons.Default.BorderOuter) { navController.navigate("dead_zones") } }
        }
    }
}
