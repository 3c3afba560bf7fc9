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
 * These names contain $ and backticks and break naming rules, so the usual inspections are
 * silenced.
 */
@Suppress(
	"RedundantVisibilityModifier",
	"RemoveRedundantQualifierName",
	"UnusedImport",
	"unused",
	"ObjectPropertyName",
	"UnusedPrivateMember",
	"ClassName",
)
/**
 * Each icon lambda is stored once and shared, so the same instance is reused on every composition.
 */
internal object `ComposableSingletons$DemoControlsViewKt` {
	internal val `lambda-1`: @Composable (() -> Unit) = @Composable {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Minimizar controles",
		)
	}
	/**
	 * The contentDescription values are read aloud by screen readers.
	 */
	internal val `lambda-2`: @Composable (() -> Unit) = @Composable {
		Icon(
			imageVector = Icons.Default.SportsEsports,
			contentDescription = "Expandir controles",
			modifier = Modifier.size(32.dp),
		)
	}
}

@Suppress(
	"RedundantVisibilityModifier",
	"RemoveRedundantQualifierName",
	"UnusedImport",
	"unused",
	"ObjectPropertyName",
	"UnusedPrivateMember",
	"ClassName",
)
internal object `ComposableSingletons$ProfileModificationsDialogKt` {
	internal val `lambda-1`: @Composable (() -> Unit) = @Composable {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Cerrar",
		)
	}
}
