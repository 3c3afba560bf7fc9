/*
 * Keeps the map settings screen's fixed UI pieces as composable lambdas in one object, so each
 * lambda is built once. The header and spacer take LazyItemScope as receiver, so they can only be
 * used as item content of a lazy list.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas of the map settings screen: title, back icon,
 * section header and spacer.
 */
internal object MapSettingsScreenSingletons {
internal val title: @Composable () -> Unit = { Text("Mapa de Potencia y Curvas") }

internal val backIcon: @Composable () -> Unit = {
Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
}

/**
 * The bold titleMedium label gets 8dp of padding above and 4dp below, which sets it apart from the
 * list items around it.
 */
internal val sectionHeader: @Composable LazyItemScope.() -> Unit = {
Text(
    "Configuración",
    style = MaterialTheme.typography.titleMedium,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
)
}

/**
 * Adds a 16dp vertical gap between neighbouring lazy list items.
 */
internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

}
