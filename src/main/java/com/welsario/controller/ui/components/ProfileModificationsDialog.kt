package com.welsario.controller.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsario.controller.R

/**
 * Lists each changed setting as key -> (profile value, current value), the map that
 * SettingsViewModel.getProfileModifications() returns.
 */
@Composable
fun ProfileModificationsDialog(
    modifications: Map<String, Pair<Any?, Any?>>,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        // The close icon is the dialog's only button.
        confirmButton = { IconButton(onClick = onDismiss, content = ProfileModificationsDialogSingletons.closeIcon) },
        title = { Text(stringResource(R.string.profiles_modifications_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (modifications.isEmpty()) {
                    Text(stringResource(R.string.profiles_no_modifications))
                }
                modifications.forEach { (key, values) ->
                    Column {
                        Text(key, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Text("${stringResource(R.string.profiles_original_value)}: ${values.first}", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${stringResource(R.string.profiles_modified_value)}: ${values.second}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    )
}
