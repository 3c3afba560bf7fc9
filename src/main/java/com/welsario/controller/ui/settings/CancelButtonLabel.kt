/*
 * Supplies the cancel button's localized text as a stored composable lambda.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons.
 */
internal val CancelButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel)) }
