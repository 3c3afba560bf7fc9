/*
 * Dialog title composable showing a fixed literal string, not a string resource.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeleteProfileTitle: @Composable () -> Unit = {
    Text("Eliminar Perfil")
}
