/*
 * Defines the app's fixed colours as ARGB hex values: brand colours, then colours named after
 * individual quantities, then role aliases that the theme's colour schemes are built from.
 */
package com.welsario.controller.ui.theme

import androidx.compose.ui.graphics.Color

// Brand colours
val WelsarioGreen      = Color(0xFF64BF99)
val WelsarioGreenDark  = Color(0xFF4A9975)
val WelsarioBlack      = Color(0xFF222222)
val WelsarioGray       = Color(0xFF666666)
val WelsarioLightGray  = Color(0xFFE9E9E9)
val WelsarioWhite      = Color(0xFFFFFFFF)

val PositionColor     = Color(0xFF2196F3)
val AccelerationColor = Color(0xFF4CAF50)
val BrakeColor        = Color(0xFFF44336)
val Power1Color       = Color(0xFFFF9800)
val Power2Color       = Color(0xFF9C27B0)
val Power3Color       = Color(0xFFFFEB3B)

// Colour roles
val Primary       = WelsarioGreen
/**
 * Role aliases point at the brand vals, so editing a brand colour changes every role bound to it.
 */
val PrimaryVariant = WelsarioGreenDark
val Secondary      = WelsarioBlack
val SecondaryVariant = WelsarioGray
val Tertiary       = Color(0xFF98D8CA)
val Error          = Color(0xFFDA3F3F)
/**
 * Success and Info both resolve to WelsarioGreen, so changing the brand green recolours them too.
 */
val Success        = Primary
/**
 * Same value as Power1Color but a separate literal, so editing one leaves the other unchanged.
 */
val Warning        = Color(0xFFFF9800)
val Info           = Success
val Background     = Color(0xFFF5F5F5)
val BackgroundDark = Color(0xFF1B1B1B)
val Surface        = WelsarioWhite
val SurfaceDark    = Color(0xFF2A2A2A)
