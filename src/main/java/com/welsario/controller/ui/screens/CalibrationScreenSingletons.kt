/*
 * Keeps the calibration screen's fixed UI pieces as composable lambdas in vals of one object, so
 * each lambda is built once and every caller shares that same instance. The top bar places the
 * title lambda in its title slot. The two button contents share one icon, spacer and label layout
 * and differ only in arrow direction and text.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas of the calibration screen: title, top bar and
 * the contents of the two calibration buttons.
 */
internal object CalibrationScreenSingletons {
internal val title: @Composable () -> Unit = { Text("Calibración") }

/**
 * The opt-in is required because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val topBar: @Composable () -> Unit = {
TopAppBar(
    title = title,
)
}

/**
 * The RowScope receiver means this must go into a Row-based slot, such as a button's content. The
 * icon has a null description because the label beside it carries the meaning.
 */
internal val calibrateMaxButtonContent: @Composable RowScope.() -> Unit = {
Icon(Icons.Default.ArrowUpward, contentDescription = null, modifier = Modifier.size(20.dp))
Spacer(Modifier.width(8.dp))
Text(
    "Calibrar Tope Superior",
    style = MaterialTheme.typography.titleMedium,
)
}

internal val calibrateRestButtonContent: @Composable RowScope.() -> Unit = {
Icon(Icons.Default.ArrowDownward, contentDescription = null, modifier = Modifier.size(20.dp))
Spacer(Modifier.width(8.dp))
Text(
    "Calibrar Reposo",
    style = MaterialTheme.typography.titleMedium,
)
}

}
