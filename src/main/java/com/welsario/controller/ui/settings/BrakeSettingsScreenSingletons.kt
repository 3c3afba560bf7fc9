/*
 * Gives the brake screen its top-bar title, back icon and the two brake-type chip labels, all with
 * fixed Spanish text.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These labels are literal strings, so they show the same text whatever the device locale. Each
 * val is one shared lambda.
 */
object BrakeSettingsScreenSingletons {

    internal val title: @Composable (() -> Unit) = {
        Text("Configuración de Freno")
    }

    /**
     * Accessibility services read "Volver" aloud as the back arrow's content description.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.ArrowBack, "Volver")
    }

    /**
     * Label for the maximum brake-type chip; the percentage chip's label follows.
     */
    internal val maxLabel: @Composable (() -> Unit) = {
        Text("Máximo")
    }

    internal val percentageLabel: @Composable (() -> Unit) = {
        Text("Porcentual")
    }
}
