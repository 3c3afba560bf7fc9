package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Overline of the firmware-date row. R names no string for it, so the text is a literal.
 */
@Composable
internal fun FirmwareDateOverline() {
    Text("Fecha del firmware")
}
