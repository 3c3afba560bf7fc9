/*
 * Provides the system title text as a stored composable lambda.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * The text comes from the system_title string resource.
 */
internal val SystemTitle: @Composable () -> Unit = { Text(stringResource(R.string.system_title)) }
