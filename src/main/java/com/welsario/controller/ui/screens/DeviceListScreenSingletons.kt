package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of the device list screen: title and scan button text.
 */
internal object DeviceListScreenSingletons {
internal val title: @Composable () -> Unit = { Text("Dispositivos WelsaRio") }

/**
 * The RowScope receiver matches a button's content slot. The button shows text only, with no icon.
 */
internal val scanButtonContent: @Composable RowScope.() -> Unit = { Text("Escanear") }

}
