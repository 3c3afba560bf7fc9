package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of the device list screen: title and scan button text.
 */
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$DeviceListScreenKt` {
internal val lambda_1: @Composable () -> Unit = { Text("Dispositivos WelsaRio") }

/**
 * The RowScope receiver matches a button's content slot. The button shows text only, with no icon.
 */
internal val lambda_2: @Composable RowScope.() -> Unit = { Text("Escanear") }

}
