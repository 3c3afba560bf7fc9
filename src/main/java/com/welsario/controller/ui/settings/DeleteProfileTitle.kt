package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed literal text that reads the same in every locale.
 */
internal val ProfilesScreenLambda10: @Composable () -> Unit = {
    Text("Eliminar Perfil")
}
