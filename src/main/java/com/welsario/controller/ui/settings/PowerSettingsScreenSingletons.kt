/*
 * Groups the power settings screen's title text and back-arrow icon, both using literal strings,
 * as composable lambdas.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Object properties are created once, so every caller receives the same lambda instances.
 */
object PowerSettingsScreenSingletons {
    internal val title = @Composable { Text("Potencias") }
    internal val backIcon = @Composable { Icon(Icons.Default.ArrowBack, "Volver") }
}
