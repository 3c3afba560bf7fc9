/*
 * Collects lowercase composable lambda values that each invoke the capitalized composable of the
 * same name, so callers can pass them as slot arguments. The wrappers add no behavior of their
 * own. Kotlin names are case-sensitive, so each pair, such as backIcon and BackIcon, stays two
 * separate properties.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val deviceInfoHeadline: @Composable () -> Unit = { DeviceInfoHeadline() }

internal val backIcon: @Composable () -> Unit = { BackIcon() }

internal val systemTitle: @Composable () -> Unit = { SystemTitle() }

internal val deviceNameOverline: @Composable () -> Unit = { DeviceNameOverline() }

internal val firmwareVersionOverline: @Composable () -> Unit = { FirmwareVersionOverline() }

internal val firmwareDateOverline: @Composable () -> Unit = { FirmwareDateOverline() }

internal val firmwareUpdateCardContent: @Composable ColumnScope.() -> Unit = { FirmwareUpdateCardContent() }

internal val firmwareFieldLabel: @Composable () -> Unit = { FirmwareFieldLabel() }

internal val ssidFieldLabel: @Composable () -> Unit = { SsidFieldLabel() }

internal val wifiPasswordFieldLabel: @Composable () -> Unit = { WifiPasswordFieldLabel() }

internal val updateButtonLabel: @Composable () -> Unit = { UpdateButtonLabel() }

/**
 * OkButtonLabel needs a RowScope receiver, so this wrapper declares one and forwards it
 * implicitly.
 */
internal val okButtonLabel: @Composable RowScope.() -> Unit = { OkButtonLabel() }

/**
 * Forwards its receiver the same way as the OK label.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { CancelButtonLabel() }

internal val updateConfirmationTitle: @Composable () -> Unit = { UpdateConfirmationTitle() }

internal val restartWarningText: @Composable () -> Unit = { RestartWarningText() }
