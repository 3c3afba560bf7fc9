/*
 * Back navigation icon for the profiles screen: a filled ArrowBack with a literal content
 * description.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ProfilesBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, "Volver")
}
