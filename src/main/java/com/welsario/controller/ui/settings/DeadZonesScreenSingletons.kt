/*
 * Provides the dead-zones screen's fixed Spanish top-bar title.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds one shared lambda for the screen title, reused wherever it is passed.
 */
object DeadZonesScreenSingletons {

    internal val title: @Composable (() -> Unit) = {
        Text("Zonas Muertas")
    }
}
