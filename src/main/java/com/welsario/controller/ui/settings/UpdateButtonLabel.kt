/*
 * Shows the firmware update button's text as a Compose Text, looked up in the string resources so
 * it follows the current locale.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * Label of the update button, which opens the confirmation dialog.
 */
@Composable
internal fun UpdateButtonLabel() {
    Text(stringResource(R.string.ota_start_update))
}
