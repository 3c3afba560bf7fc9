/*
 * Button content for duplicating a profile: an 18 dp filled FileCopy icon, a 4 dp spacer, then the
 * profiles_duplicate string resource.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welsario.controller.R

/**
 * Kept as one top-level lambda instance, so each use passes the same object; the null icon
 * description leaves the text as the only accessible label.
 */
internal val DuplicateProfileButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FileCopy, null, Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.profiles_duplicate))
}
