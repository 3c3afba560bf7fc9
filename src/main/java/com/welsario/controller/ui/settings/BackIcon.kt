/*
 * Stores a back-arrow icon as a composable lambda value instead of a function.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * The localized back string is the icon's accessibility content description.
 */
internal val BackIcon: @Composable () -> Unit =
    { Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back)) }
