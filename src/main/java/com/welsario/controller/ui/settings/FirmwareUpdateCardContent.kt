package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welsario.controller.R

/**
 * Content of the card that opens the firmware-update section: its heading and what the three
 * fields below are for.
 */
@Composable
internal fun ColumnScope.FirmwareUpdateCardContent() {
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.system_update_firmware), style = MaterialTheme.typography.titleMedium)
        Text(
            "El controlador descarga el firmware por WiFi: indica la versión, la red y su contraseña.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
