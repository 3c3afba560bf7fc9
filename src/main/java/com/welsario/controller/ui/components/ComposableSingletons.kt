/*
 * Holds icon composables as lambdas stored once in objects, so callers can pass the same instance
 * each time rather than building a new lambda on every recomposition.
 */
package com.welsario.controller.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Icons for the demo controls' minimized and expanded states.
 */
internal object DemoControlsViewSingletons {
	internal val collapseIcon: @Composable (() -> Unit) = @Composable {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Minimizar controles",
		)
	}
	/**
	 * Sized to 32 dp, larger than the collapse icon, which keeps Icon's default size.
	 */
	internal val expandIcon: @Composable (() -> Unit) = @Composable {
		Icon(
			imageVector = Icons.Default.SportsEsports,
			contentDescription = "Expandir controles",
			modifier = Modifier.size(32.dp),
		)
	}
}

internal object ProfileModificationsDialogSingletons {
	/**
	 * Close icon for the profile modifications dialog.
	 */
	internal val closeIcon: @Composable (() -> Unit) = @Composable {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Cerrar",
		)
	}
}
