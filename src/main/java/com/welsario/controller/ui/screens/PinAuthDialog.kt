package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.welsario.controller.R
import com.welsario.controller.ble.BleConstants
import com.welsario.controller.viewmodel.BleViewModel

@Composable
fun PinAuthDialog(
    viewModel: BleViewModel,
    onDismiss: () -> Unit
) {
    val authError by viewModel.authError.collectAsState()
    val isAuthenticating by viewModel.isAuthenticating.collectAsState()
    var pin by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.auth_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.auth_enter_pin))
                // Solo dígitos y como máximo PIN_LENGTH; la longitud exacta la comprueba authenticate
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value ->
                        if (value.length <= BleConstants.PIN_LENGTH && value.all { it.isDigit() }) {
                            pin = value
                        }
                    },
                    label = { Text(stringResource(R.string.auth_pin_hint)) },
                    placeholder = { Text(stringResource(R.string.auth_pin_placeholder)) },
                    singleLine = true,
                    isError = authError != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
                authError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (isAuthenticating) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.auth_authenticating))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.authenticate(pin) }) {
                Text(stringResource(R.string.auth_authenticate))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}
