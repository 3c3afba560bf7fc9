/*
 * Draws the swap-arrows icon; unlike the button icons, it carries a content description, so screen
 * readers announce it.
 */
package com.welsario.controller.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsSwapIcon() {
    Icon(Icons.Default.SwapHoriz, "Cambiar perfil")
}
