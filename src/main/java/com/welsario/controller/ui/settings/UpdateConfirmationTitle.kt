/*
 * Shows the update confirmation title as hardcoded Spanish text, not a resource.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val UpdateConfirmationTitle: @Composable () -> Unit = { Text("Confirmar Actualización") }
