/*
 * Composable lambda that shows the profiles_active string resource in upper case, using the
 * theme's small label typography.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * uppercase() uses the invariant locale, so the device language does not change how letters are
 * cased.
 */
internal val ActiveProfileBadge: @Composable () -> Unit = {
    Text(
        stringResource(R.string.profiles_active).uppercase(),
        style = MaterialTheme.typography.labelSmall
    )
}
