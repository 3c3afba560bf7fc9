/*
 * Shows the settings top-bar title, read from string resources so the text follows the device
 * locale.
 */
package com.welsario.controller.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

// Title of the settings tab's top bar
@Composable
internal fun SettingsTitle() {
    Text(stringResource(R.string.settings_title))
}
