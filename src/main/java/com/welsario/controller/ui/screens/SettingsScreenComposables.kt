package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Top-level values are created once, so the same lambda instance is passed on every recomposition.
 */
internal val lambda1 = @Composable { SettingsLambda1() }

internal val lambda2 = @Composable { SettingsLambda2() }

internal val lambda3 = @Composable { SettingsSwapIcon() }

// Content of the outlined "view" button
internal val lambda4: @Composable RowScope.() -> Unit = { SettingsViewButtonContent() }

// Content of the outlined "discard" button
internal val lambda5: @Composable RowScope.() -> Unit = { SettingsDiscardButtonContent() }

// Content of the "save" button
internal val lambda6: @Composable RowScope.() -> Unit = { SettingsSaveButtonContent() }

/**
 * The LazyItemScope receiver matches SettingsDividerItem, so this fits only as lazy list item
 * content.
 */
internal val lambda7: @Composable LazyItemScope.() -> Unit = { SettingsDividerItem() }
