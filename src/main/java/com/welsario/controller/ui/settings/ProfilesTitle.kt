/*
 * Top bar title for the profiles screen, read from the profiles_title string resource.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

internal val ProfilesTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.profiles_title))
}
