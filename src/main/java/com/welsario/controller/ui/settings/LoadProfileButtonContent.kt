/*
 * Button content for loading a profile: an 18 dp filled CheckCircle icon, a 4 dp horizontal gap,
 * then the profiles_load string resource.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welsario.controller.R

/**
 * As a RowScope extension it plugs into a button content parameter; the icon carries no
 * description because the following text names the action.
 */
internal val LoadProfileButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.profiles_load))
}
