/*
 * Shows two side-by-side cards that turn the two live potentiometer readings into effective
 * percentages. Each card maps its reading from 0..100 onto -1..+1, scales that by a margin from
 * settings, adds it to a base value and floors the result at zero. Both State holders are read
 * during composition, so the row recomposes whenever position data or settings change. Content is
 * an extension on LazyItemScope, so it can only be called inside a lazy list item.
 */
package com.welsario.controller.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsario.controller.data.PositionData
import com.welsario.controller.data.SettingsData

/**
 * Holds only the two State references and computes nothing until Content runs, so each frame uses
 * the latest values.
 */
internal class MapSettingsRow(
    private val currentData: State<PositionData>,
    private val settings: State<SettingsData>
) {

    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Power: base shifted by pot1 within +/- margin
            Card(modifier = Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                val p1 = currentData.value.pot1
                val pBase = settings.value.pBase; val pMarg = settings.value.pMarg
                // Example with pot1 = 75, pBase = 50 and pMarg = 20: 75 / 100 * 2 - 1 = 0.5, so 50
                // + 0.5 * 20 = 60. A reading of 0 gives pBase - pMarg, and 50 gives pBase
                // unchanged. Only the lower end is clamped, so the result can exceed 100.
                val effectiveBase = (pBase + ((p1 / 100.0 * 2.0) - 1.0) * pMarg).let { maxOf(it, 0.0) }
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Potencia", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
                    // Shows the raw reading beside the derived value so both can be compared.
                    Text("Real: $p1%", style = MaterialTheme.typography.bodyMedium)
                    // toInt truncates, so 59.9 is shown as 59.
                    Text("Efectiva: ${effectiveBase.toInt()}%", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Curve: max power shifted by pot2 within +/- curve margin
            Card(modifier = Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                val p2 = currentData.value.pot2
                val pMax = settings.value.pMax; val cMarg = settings.value.cMarg
                // Uses the same mapping as the power card with pot2, pMax and cMarg. Example: pot2
                // = 25, pMax = 80 and cMarg = 10 give -0.5, so 80 - 5 = 75.
                val effectiveMax = (pMax + ((p2 / 100.0 * 2.0) - 1.0) * cMarg).let { maxOf(it, 0.0) }
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Curva", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
                    Text("Real: $p2%", style = MaterialTheme.typography.bodyMedium)
                    // A negative sum has already been floored to 0, so this never shows a value
                    // below 0.
                    Text("Pot Máx: ${effectiveMax.toInt()}%", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
