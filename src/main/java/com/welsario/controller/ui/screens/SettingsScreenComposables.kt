/*
 * Keeps small settings composables as top-level lambda values, so each is built once and the same
 * instance can be passed as slot content instead of a fresh lambda on every recomposition.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val settingsTitle = @Composable { SettingsTitle() }

internal val settingsDisconnectIcon = @Composable { SettingsDisconnectIcon() }

internal val settingsSwapIcon = @Composable { SettingsSwapIcon() }

// Content of the outlined "view" button
internal val settingsViewButtonContent: @Composable RowScope.() -> Unit = { SettingsViewButtonContent() }

// Content of the outlined "discard" button
internal val settingsDiscardButtonContent: @Composable RowScope.() -> Unit = { SettingsDiscardButtonContent() }

// Content of the "save" button
internal val settingsSaveButtonContent: @Composable RowScope.() -> Unit = { SettingsSaveButtonContent() }

/**
 * The LazyItemScope receiver lets this be passed wherever a lazy list expects item content.
 */
internal val settingsDividerItem: @Composable LazyItemScope.() -> Unit = { SettingsDividerItem() }
