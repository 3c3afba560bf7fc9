/*
 * Gives the curve-shape screen its top-bar title and back icon as shared composable lambdas with
 * fixed text.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared lambda per slot. The literal text does not change with the device locale.
 */
object CurveShapeScreenSingletons {

    internal val title: @Composable (() -> Unit) = {
        Text("Forma de Curva")
    }

    /**
     * Accessibility services read "Volver" aloud as this back arrow's content description.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.ArrowBack, "Volver")
    }
}
