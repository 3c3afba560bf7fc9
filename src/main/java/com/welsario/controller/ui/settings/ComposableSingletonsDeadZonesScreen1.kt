package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds one shared lambda for the screen title, reused wherever it is passed.
 */
object ComposableSingletonsDeadZonesScreenKt {

    internal val lambda_1: @Composable (() -> Unit) = {
        Text("Zonas Muertas")
    }
}
