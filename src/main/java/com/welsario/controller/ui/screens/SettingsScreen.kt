package com.welsario.controller.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.welsario.controller.R
import com.welsario.controller.ui.components.ProfileModificationsDialog
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.ProfileViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    navController: NavHostController,
    bleViewModel: BleViewModel,
    settingsViewModel: SettingsViewModel,
    profileViewModel: ProfileViewModel
) {
    val activeProfile by settingsViewModel.activeProfile.collectAsState()
    val profileModified by settingsViewModel.profileModified.collectAsState()
    var showModifications by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = settingsTitle,
                // Disconnect is a manual one, so no auto-reconnect follows it.
                actions = { IconButton(onClick = { bleViewModel.disconnect() }, content = settingsDisconnectIcon) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // Perfil activo
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(stringResource(R.string.profiles_active), style = MaterialTheme.typography.labelMedium)
                                Text(
                                    activeProfile?.name ?: stringResource(R.string.value_none),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold
                                )
                                if (profileModified) {
                                    Text(
                                        stringResource(R.string.profiles_modified),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                            }
                            IconButton(onClick = { navController.navigate("profiles") }, content = settingsSwapIcon)
                        }
                        // The three actions only apply while the settings differ from the profile.
                        if (profileModified) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Narrow padding so the three buttons share one row.
                                val narrow = PaddingValues(horizontal = 8.dp)
                                OutlinedButton(onClick = { showModifications = true }, contentPadding = narrow, content = settingsViewButtonContent)
                                OutlinedButton(onClick = { settingsViewModel.restoreProfileSettings() }, contentPadding = narrow, content = settingsDiscardButtonContent)
                                Button(onClick = { settingsViewModel.saveCurrentProfile() }, contentPadding = narrow, content = settingsSaveButtonContent)
                            }
                        }
                    }
                }
            }
            item(content = settingsDividerItem)
            // Power, curve shape and dead zones are reached through the map settings.
            item { SettingsEntry(stringResource(R.string.settings_map), Icons.Default.Tune) { navController.navigate("map_settings") } }
            item(content = settingsDividerItem)
            item { SettingsEntry(stringResource(R.string.settings_brake), Icons.Default.Stop) { navController.navigate("brake_settings") } }
            item(content = settingsDividerItem)
            item { SettingsEntry(stringResource(R.string.power_acceleration), Icons.Default.Speed) { navController.navigate("acceleration_settings") } }
            item(content = settingsDividerItem)
            item { SettingsEntry(stringResource(R.string.settings_pot3), Icons.Default.TouchApp) { navController.navigate("pot3_settings") } }
            item(content = settingsDividerItem)
            item { SettingsEntry(stringResource(R.string.settings_profiles), Icons.Default.Folder) { navController.navigate("profiles") } }
            item(content = settingsDividerItem)
            item { SettingsEntry(stringResource(R.string.settings_system), Icons.Default.Info) { navController.navigate("system") } }
            item(content = settingsDividerItem)
            // Sincronización con el dispositivo; the result arrives as the sync notification.
            item {
                Text(
                    stringResource(R.string.settings_sync),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(onClick = { settingsViewModel.loadSettingsFromDevice() }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                        Text(stringResource(R.string.settings_load_from_device))
                    }
                    Button(onClick = { settingsViewModel.sendSettingsToDevice() }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Upload, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                        Text(stringResource(R.string.settings_send_to_device))
                    }
                }
            }
        }
    }

    if (showModifications) {
        ProfileModificationsDialog(
            modifications = settingsViewModel.getProfileModifications(),
            onDismiss = { showModifications = false }
        )
    }
}

/**
 * One clickable row that opens a settings screen.
 */
@Composable
internal fun SettingsEntry(title: String, icon: ImageVector, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.Default.ChevronRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
