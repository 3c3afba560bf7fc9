/*
 * Connects to the demo device, opens "Sistema" from the fourth tab and checks the name, version
 * and date the demo reports. It then fills in the firmware, SSID and WiFi password fields and
 * presses "Actualizar" twice. The first time it cancels, and neither the confirm dialog nor the
 * "OTA iniciado (DEMO)" message may remain. The second time it accepts, and that message must
 * appear within five seconds.
 */
package com.welsario.controller.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** System screen (job 18) with the demo controller: device info, and a firmware update only once confirmed. */
@RunWith(AndroidJUnit4::class)
class SystemScreenTest {
    /**
     * Wrapped by the chain below, so BluetoothReady applies before the activity is launched.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    @Test
    fun showsDeviceInfoAndStartsTheUpdateOnlyWhenConfirmed() {
        composeRule.onNodeWithText("WELSARIO-C DEMO").performClick()
        val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        // Polls for up to 5000 ms until the four tabs from the demo connection exist.
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(tabs).fetchSemanticsNodes().size == 4 }
        composeRule.onNodeWithContentDescription("Minimizar controles").performClick() // the demo overlay covers the list
        composeRule.onAllNodes(tabs)[3].performClick()
        // The "Sistema" entry may sit below the visible part of the list, so it is scrolled into
        // view before the click.
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Sistema"))
        composeRule.onNodeWithText("Sistema").performClick()

        // The device info arrives asynchronously, so the test waits for the name before asserting
        // the version and date.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("WELSARIO-DEMO").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("1.0.0-DEMO").assertExists()
        composeRule.onNodeWithText("2024-01-01").assertExists()

        // Each field is found by its visible label text.
        composeRule.onNodeWithText("Firmware").performTextInput("1.1.0")
        composeRule.onNodeWithText("SSID").performTextInput("Taller")
        composeRule.onNodeWithText("Contraseña WiFi").performTextInput("secreta")
        // In demo mode the floating demo panel covers the bottom of the screen, where the button ends up.
        composeRule.onNodeWithText("Actualizar").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // This is the cancel path: the dialog must close without starting anything.
        composeRule.onNodeWithText("Cancelar").performClick()
        composeRule.onNodeWithText("Confirmar Actualización").assertDoesNotExist()
        composeRule.onNodeWithText("OTA iniciado (DEMO)").assertDoesNotExist()

        composeRule.onNodeWithText("Actualizar").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Accepting the dialog is the only path that starts the update, and the message may lag
        // behind the click, hence the wait.
        composeRule.onNodeWithText("Aceptar").performClick()
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("OTA iniciado (DEMO)").fetchSemanticsNodes().isNotEmpty() }
    }
}
