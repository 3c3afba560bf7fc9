/*
 * Shows a hardcoded Spanish warning, not a resource string, that the device will disconnect and
 * restart, taking up to three minutes.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RestartWarningText: @Composable () -> Unit =
    { Text("El dispositivo se desconectará y reiniciará. El proceso puede tardar hasta 3 minutos. ¿Deseas continuar?") }
