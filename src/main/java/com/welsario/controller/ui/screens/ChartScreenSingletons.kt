package com.welsario.controller.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of the chart screen: title and clear icon.
 */
internal object ChartScreenSingletons {
/**
 * Plain text, so it can be passed straight to a title slot.
 */
internal val title: @Composable () -> Unit = { Text("Gráfico en Tiempo Real") }

/**
 * The icon stands alone, so "Limpiar" is the only label accessibility services announce.
 */
internal val clearIcon: @Composable () -> Unit = {
Icon(Icons.Default.Delete, contentDescription = "Limpiar")
}

}
