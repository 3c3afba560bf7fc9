package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is a top-level val, created once, so every recomposition gets the same instance.
 */
internal val `lambda-1`: @Composable () -> Unit = { SystemScreenLambda1() }

internal val `lambda-2`: @Composable () -> Unit = { BackIcon() }

internal val `lambda-3`: @Composable () -> Unit = { SystemTitle() }

internal val `lambda-4`: @Composable () -> Unit = { SystemScreenLambda4() }

internal val `lambda-5`: @Composable () -> Unit = { SystemScreenLambda5() }

internal val `lambda-6`: @Composable () -> Unit = { SystemScreenLambda6() }

/**
 * The ColumnScope receiver means this fits only a slot that supplies a column scope.
 */
internal val `lambda-7`: @Composable ColumnScope.() -> Unit = { SystemScreenLambda7() }

internal val `lambda-8`: @Composable () -> Unit = { SystemScreenLambda8() }

internal val `lambda-9`: @Composable () -> Unit = { SystemScreenLambda9() }

internal val `lambda-10`: @Composable () -> Unit = { SystemScreenLambda10() }

internal val `lambda-11`: @Composable () -> Unit = { SystemScreenLambda11() }

/**
 * The RowScope receiver matches OkButtonLabel and CancelButtonLabel, so these two fit button
 * content slots.
 */
internal val `lambda-12`: @Composable RowScope.() -> Unit = { OkButtonLabel() }

internal val `lambda-13`: @Composable RowScope.() -> Unit = { CancelButtonLabel() }

internal val `lambda-14`: @Composable () -> Unit = { UpdateConfirmationTitle() }

internal val `lambda-15`: @Composable () -> Unit = { RestartWarningText() }
