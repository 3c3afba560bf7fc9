/*
 * Fills a button's row with a 16 dp undo icon, a 4 dp gap and a label in the labelMedium style.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SettingsDiscardButtonContent() {
    // No content description is set because the label next to the icon already names the action,
    // so screen readers do not announce it twice.
    Icon(Icons.Default.Undo, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Descartar", style = MaterialTheme.typography.labelMedium)
}
