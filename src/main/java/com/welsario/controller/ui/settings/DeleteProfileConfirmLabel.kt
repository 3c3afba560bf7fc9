/*
 * Confirm label for deleting a profile, with the same profiles_delete text as the delete button
 * but drawn in the theme's error color.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

internal val DeleteProfileConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.profiles_delete), color = MaterialTheme.colorScheme.error)
}
