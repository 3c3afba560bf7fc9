/*
 * Shows device information and drives a firmware update over WiFi. Device info and update progress
 * are read from the BLE view model as Compose state, and the info is shown as list rows. Three
 * local text fields collect the firmware, SSID and password. The update button only opens a
 * confirmation dialog; confirming closes it and passes the three strings to startOtaUpdate. While
 * isUpdating is true, the button is disabled and a progress bar shows. A system info request goes
 * out once when the screen enters composition.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.welsario.controller.viewmodel.BleViewModel

/**
 * Pantalla de sistema: información del dispositivo (nombre, versión y fecha del firmware) y
 * actualización del firmware por WiFi (firmware, SSID y contraseña, con confirmación).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SystemScreen(
    bleViewModel: BleViewModel,
    onBack: () -> Unit
) {
    // Each row below reads one field of deviceInfo, so the rows refresh together when a new value
    // arrives.
    val deviceInfo by bleViewModel.deviceInfo.collectAsState()
    // isUpdating both disables the button and shows the progress bar, so the button cannot reopen
    // the dialog during an update.
    val isUpdating by bleViewModel.isUpdating.collectAsState()
    // Both are nullable. A null status or error draws no text line at all.
    val updateStatus by bleViewModel.updateStatus.collectAsState()
    val updateError by bleViewModel.updateError.collectAsState()

    // Plain remember keeps the typed text across recompositions but not after the screen leaves
    // composition.
    var firmware by remember { mutableStateOf("") }
    var ssid by remember { mutableStateOf("") }
    // The password is masked only on screen. The plain text in this state is what startOtaUpdate
    // receives.
    var password by remember { mutableStateOf("") }
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Asks once per visit; the answer (the demo one too) reaches deviceInfo through the manager's
    // systemInfo.
    LaunchedEffect(Unit) { bleViewModel.bleManager.requestSystemInfo() }

    // The title and back icon come from slot lambdas, and onBack is the only navigation this
    // screen triggers.
    Scaffold(
        topBar = {
            TopAppBar(
                title = systemTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ═══ INFORMACIÓN DEL DISPOSITIVO ═══
            ListItem(headlineContent = deviceInfoHeadline)
            // Each row pairs an overline slot with one deviceInfo string, shown as it arrives with
            // no formatting.
            ListItem(overlineContent = deviceNameOverline, headlineContent = { Text(deviceInfo.name) })
            ListItem(overlineContent = firmwareVersionOverline, headlineContent = { Text(deviceInfo.firmwareVersion) })
            ListItem(overlineContent = firmwareDateOverline, headlineContent = { Text(deviceInfo.firmwareDate) })

            // The divider separates the read-only info rows from the update form below.
            HorizontalDivider()

            // ═══ ACTUALIZACIÓN DE FIRMWARE ═══
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The card's content is a ColumnScope lambda passed directly as the content
                // parameter.
                Card(modifier = Modifier.fillMaxWidth(), content = firmwareUpdateCardContent)
                OutlinedTextField(
                    value = firmware,
                    onValueChange = { firmware = it },
                    label = firmwareFieldLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = ssid,
                    onValueChange = { ssid = it },
                    label = ssidFieldLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // PasswordVisualTransformation replaces each character only in the drawn text. The
                // value and onValueChange still carry the real characters.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = wifiPasswordFieldLabel,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                // The fields are passed as typed; the OTA manager reports blank ones in updateError.
                Button(
                    onClick = { showConfirmDialog = true },
                    enabled = !isUpdating,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    updateButtonLabel()
                }

                // The progress bar has no progress argument, so it animates indeterminately for as
                // long as isUpdating stays true.
                if (isUpdating) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Status and error are shown independently, so both lines can appear together,
                // with the error in the theme's error color.
                updateStatus?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                updateError?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }

    // Confirming closes the dialog first and then passes the current field values. Dismissing or
    // tapping outside only closes it, and nothing is sent.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        bleViewModel.startOtaUpdate(firmware, ssid, password)
                    },
                    content = okButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }, content = cancelButtonLabel)
            },
            title = updateConfirmationTitle,
            text = restartWarningText
        )
    }
}
