/*
 * Stored composable that draws the filled Add icon, with a literal content description read by
 * accessibility services.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val CreateProfileIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "Crear Perfil")
}
