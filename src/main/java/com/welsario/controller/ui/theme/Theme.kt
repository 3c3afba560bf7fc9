/*
 * Chooses a Material 3 colour scheme and wraps the content in MaterialTheme with it.
 * Wallpaper-based dynamic colours are used only when the caller asks for them and the device runs
 * Android 12 (S) or newer. Otherwise the fixed dark or light scheme built from the brand colours
 * applies. It also sets the status bar colour unless the view is in edit mode.
 */
package com.welsario.controller.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Reuses the brand green for primary, secondary and tertiary, with gray containers and white text
 * on them.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = Primary,
    onPrimary            = WelsarioBlack,
    primaryContainer     = SecondaryVariant,
    onPrimaryContainer   = Surface,
    secondary            = Primary,
    onSecondary          = WelsarioBlack,
    secondaryContainer   = SecondaryVariant,
    onSecondaryContainer = Surface,
    tertiary             = Primary,
    onTertiary           = WelsarioBlack,
    tertiaryContainer    = SecondaryVariant,
    onTertiaryContainer  = Surface,
    background           = BackgroundDark,
    surface              = SurfaceDark,
    surfaceVariant       = SecondaryVariant,
    onSurfaceVariant     = Surface,
    onBackground         = Surface,
    onSurface            = Surface,
    error                = Error,
    onError              = Surface,
    errorContainer       = Error,
    onErrorContainer     = Surface,
)

/**
 * Uses the same green accents on light-gray containers; errorContainer is Error at 10% alpha, so
 * plain Error stays readable as onErrorContainer.
 */
private val LightColorScheme = lightColorScheme(
    primary              = Primary,
    onPrimary            = Surface,
    primaryContainer     = Background,
    onPrimaryContainer   = WelsarioBlack,
    secondary            = Primary,
    onSecondary          = Surface,
    secondaryContainer   = Background,
    onSecondaryContainer = WelsarioBlack,
    tertiary             = Primary,
    onTertiary           = Surface,
    tertiaryContainer    = Background,
    onTertiaryContainer  = WelsarioBlack,
    background           = Background,
    surface              = Surface,
    surfaceVariant       = Background,
    onSurfaceVariant     = WelsarioBlack,
    onBackground         = Secondary,
    onSurface            = Secondary,
    error                = Error,
    onError              = Surface,
    errorContainer       = Error.copy(alpha = 0.1f),
    onErrorContainer     = Error,
)

@Composable
fun WelsaRioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Branches are checked in order: if dynamicColor is true below API 31, it falls through to the
    // fixed schemes.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else      -> LightColorScheme
    }

    val view = LocalView.current
    // The window code is skipped when the view reports edit mode, as in layout previews.
    if (!view.isInEditMode) {
        SideEffect {
            // This cast throws ClassCastException if the view's context is not an Activity.
            val window = (view.context as Activity).window
            // In dark theme the bar takes the scheme background; in light theme it is
            // WelsarioBlack, so the bar is dark either way.
            window.statusBarColor = if (darkTheme) colorScheme.background.toArgb() else WelsarioBlack.toArgb()
            // Light icons are forced on to match the dark bar chosen above in both modes.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography  = typography,
        content     = content,
    )
}
