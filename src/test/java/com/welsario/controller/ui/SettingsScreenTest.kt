/*
 * UI tests of the settings tab with the demo controller, on a 400 by 1000 dp screen. One test
 * edits a setting through SettingsViewModel. It checks the modified marker, the per-key comparison
 * with the active profile, and both discarding and saving the change. The other test walks each
 * entry of the settings tab and of the map screen, checking that each opens its screen and that
 * back returns, then sends to the device and disconnects.
 */
package com.welsario.controller.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class SettingsScreenTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    /**
     * Waits up to 5 s until the text is present, or absent when present is false.
     */
    private fun waitForText(text: String, present: Boolean = true) = composeRule.waitUntil(5000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun openSettingsTab() {
        composeRule.onNodeWithText("WELSARIO-C DEMO").performClick()
        composeRule.onNodeWithContentDescription("Minimizar controles").performClick()
        // The selectable matcher narrows the match to the tab labelled Ajustes.
        composeRule.onNode(isSelectable() and hasText("Ajustes")).performClick()
        // The active profile's name showing marks the tab as ready.
        waitForText("Configuración inicial")
    }

    @Test
    fun activeProfileShowsItsChangesAndViewsDiscardsOrSavesThem() {
        openSettingsTab()
        val settings = ViewModelProvider(composeRule.activity)[SettingsViewModel::class.java]

        // 60 differs from the profile's 50, which marks the profile as modified.
        settings.updateSetting("pBase", 60)
        waitForText("Modificado")
        composeRule.onNodeWithText("Ver").performClick()
        composeRule.onNodeWithText("pBase").assertExists()
        // The comparison lists the profile's value and the current one for pBase.
        composeRule.onNodeWithText("Perfil: 50").assertExists()
        composeRule.onNodeWithText("Actual: 60").assertExists()
        composeRule.onNodeWithContentDescription("Cerrar").performClick()

        composeRule.onNodeWithText("Descartar").performClick()
        waitForText("Modificado", present = false)
        // Discard puts the profile's value back into the current settings.
        assertEquals(50, settings.currentSettings.value.pBase)

        settings.updateSetting("pBase", 60)
        waitForText("Modificado")
        composeRule.onNodeWithText("Guardar").performClick()
        waitForText("Modificado", present = false)
        // The active profile is read on the UI thread inside the wait, until its saved pBase
        // becomes 60.
        composeRule.waitUntil(5000) { composeRule.runOnIdle { settings.activeProfile.value?.getSettings()?.pBase == 60 } }
        // Saving keeps the current value instead of resetting it.
        assertEquals(60, settings.currentSettings.value.pBase)
    }

    @Test
    fun entriesOpenTheirScreensAndSyncAndDisconnectWork() {
        openSettingsTab()
        // entry text -> a text of the screen it opens; back returns to the entry's screen
        fun opensAndReturns(entry: String, opened: String, home: String) {
            composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(entry))
            composeRule.onNodeWithText(entry).performClick()
            // The home text disappearing shows that the new screen replaced it.
            waitForText(home, present = false)
            composeRule.onAllNodesWithText(opened).onFirst().assertExists()
            // Back goes through the activity's dispatcher on the UI thread, the same way a system
            // back would.
            composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
            waitForText(home)
        }
        // For Aceleración and POT3 the opened screen repeats the entry's text, which is why the
        // check takes the first match.
        listOf("Freno" to "Configuración de Freno", "Aceleración" to "Aceleración", "POT3" to "POT3",
            "Perfiles" to "Perfiles", "Sistema" to "Sistema")
            .forEach { (entry, opened) -> opensAndReturns(entry, opened, "Enviar al dispositivo") }

        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Mapa"))
        composeRule.onNodeWithText("Mapa").performClick()
        // The map screen shows its summary as soon as it opens.
        composeRule.onNodeWithText("Efectiva: 50%").assertExists()
        composeRule.onNodeWithText("Pot Máx: 30%").assertExists()
        listOf("Ajustes de potencia" to "Ajustes de Potencia", "Forma de curva" to "Forma de Curva",
            "Zonas muertas" to "Zonas Muertas")
            .forEach { (entry, opened) -> opensAndReturns(entry, opened, "Mapa de Potencia y Curvas") }
        // Volver leaves the map screen for the settings tab.
        composeRule.onNodeWithContentDescription("Volver").performClick()
        waitForText("Configuración inicial")

        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Enviar al dispositivo"))
        composeRule.onNodeWithText("Enviar al dispositivo").performClick()
        // The demo confirms the send with its own DEMO-marked message.
        waitForText("Ajustes sincronizados (DEMO)")

        composeRule.onNodeWithContentDescription("Desconectar").performClick()
        // Disconnecting returns to the device list with the demo entry.
        waitForText("WELSARIO-C DEMO")
    }
}
