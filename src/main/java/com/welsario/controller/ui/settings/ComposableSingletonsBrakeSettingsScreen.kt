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
object ComposableSingletonsBrakeSettingsScreenKt {

    internal val lambda_1: @Composable (() -> Unit) = {
        Text("Configuración de Freno")
    }

    internal val lambda_2: @Composable (() -> Unit) = {
        Icon(Icons.Default.ArrowBack, "Volver")
    }

    internal val lambda_3: @Composable (() -> Unit) = {
        Text("Máximo")
    }

    internal val lambda_4: @Composable (() -> Unit) = {
        Text("Porcentual")
    }
}
