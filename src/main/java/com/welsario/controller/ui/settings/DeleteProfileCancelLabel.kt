/*
 * Cancel label for the delete-profile dialog, showing the shared cancel string resource inside a
 * button's RowScope content slot.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

internal val DeleteProfileCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
