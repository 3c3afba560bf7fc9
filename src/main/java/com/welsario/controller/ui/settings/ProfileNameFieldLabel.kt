/*
 * Label for the profile name text field, read from the profiles_name string resource.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

internal val ProfileNameFieldLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.profiles_name))
}
