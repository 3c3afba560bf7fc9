/*
 * Provides the app's Material 3 typography, using the library's default text styles unchanged.
 */
package com.welsario.controller.ui.theme

import androidx.compose.material3.Typography

val typography = Typography()
