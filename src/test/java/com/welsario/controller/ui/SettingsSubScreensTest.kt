/*
 * Drives the settings sub-screens of MainActivity against the demo controller and checks that each
 * slider, choice or toggle change reaches both the manager's current settings and the demo
 * manager's mock settings. Every test starts the same way. It taps the demo entry, waits for four
 * tabs, minimizes the demo controls and opens the fourth tab. From there it walks into entries by
 * their text and leaves through the "Volver" button. Sliders are addressed by their position among
 * nodes that accept SetProgress, so the indices follow the order in which the current screen lays
 * them out. The POT3 tests also push pot readings through the demo manager and look for the mapped
 * value in the UI.
 */
package com.welsario.controller.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.ble.BleConstants
import com.welsario.controller.data.SettingsData
import com.welsario.controller.viewmodel.BleViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Settings sub-screens (jobs 11-16) with the demo controller: each edit reaches both settings copies. */
@RunWith(AndroidJUnit4::class)
class SettingsSubScreensTest {
    /**
     * Not a rule by itself: it is registered only through the chain below, so BluetoothReady wraps
     * it and is in place before the activity launches.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    /**
     * Looked up on every access, ViewModelProvider returns the BleViewModel already held for this
     * activity rather than a new one, so its manager is the one the screens write to.
     */
    private val bleManager get() = ViewModelProvider(composeRule.activity)[BleViewModel::class.java].bleManager

    @Test
    fun powerCurveShapeAndDeadZoneEditsReachTheController() {
        openSettingsEntry("Mapa")
        openEntry("Ajustes de potencia")
        // Slider indices count from the top of the open screen, and the assertion below pairs them
        // with pBase, pMarg, pMax and cMarg in that order.
        slide(0, 42f); slide(1, 12f); slide(2, 70f); slide(3, 8f)
        assertSettings { listOf(pBase, pMarg, pMax, cMarg) == listOf(42, 12, 70, 8) }
        back()

        openEntry("Forma de curva")
        slide(0, 55f); slide(1, 33f)
        assertSettings { desp == 55 && cBase == 33 }
        back()

        openEntry("Zonas muertas")
        slide(0, 4f); slide(1, 9f)
        assertSettings { dzLow == 4 && dzHi == 9 }
    }

    @Test
    fun brakeAndAccelerationEditsReachTheController() {
        openSettingsEntry("Freno")
        clickText("Porcentual")
        slide(0, 60f)
        clickText("Cortas")
        // This is the only toggleable node on the brake screen, and it is clicked through the
        // semantics action so the overlay cannot intercept the tap; afterwards brAnt is expected
        // to be 0.
        composeRule.onNode(isToggleable()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        assertSettings {
            brTip == BleConstants.BRAKE_TYPE_PERCENTAGE && brPrc == 60 &&
                brRct == BleConstants.BRAKE_STRAIGHT_SHORT && brAnt == 0
        }
        back()

        openEntry("Aceleración")
        slide(0, 7f); slide(1, 3f); slide(2, 5f)
        // tcAct != 0 opens the TC section: tcTim, tcFrq, tcPrc.
        slide(3, 300f); slide(4, 40f)
        // tcPrc, the third slider of the TC section, is left untouched and is not asserted.
        assertSettings { listOf(sens, acAnt, tcAct, tcTim, tcFrq) == listOf(7, 3, 5, 300, 40) }
    }

    @Test
    fun pot3DrivesTheChosenVariableWhichShowsTheMappedValueDisabled() {
        openSettingsEntry("POT3")
        clickText("Punto de Inflexión")
        slide(0, 20f)
        // p3Max is never moved here, so 100 is the value it holds after the variable is chosen.
        assertSettings { p3Var == "desp" && p3Min == 20 && p3Max == 100 }
        // POT3 is set to 50 on the demo side, and its effect is checked on the curve screen rather
        // than here.
        bleManager.demoManager.setPot3Value(50)
        back()

        openEntry("Mapa")
        openEntry("Forma de curva")
        // 20 + 50% of (100 - 20) = 60, shown instead of the stored desp (40); the slider is off.
        composeRule.onNodeWithText("60%").assertExists()
        sliders(0).assertIsNotEnabled()
    }

    @Test
    fun pot3MappedValueFollowsEachFrame() {
        openSettingsEntry("POT3")
        clickText("Sensibilidad")
        // Slider 0 gives p3Min 15 and slider 1 gives p3Max 65 for the chosen sensitivity variable.
        slide(0, 15f); slide(1, 65f)
        // 15 + pot3% of (65 - 15)
        mapOf(80 to 55, 30 to 30).forEach { (pot3, mapped) ->
            bleManager.demoManager.setPot3Value(pot3)
            // The label changes only after the demo reports the new reading, so this polls for up
            // to 5 s; 80 gives 15 + 40 = 55, and 30 gives 15 + 15 = 30.
            composeRule.waitUntil(5_000) {
                composeRule.onAllNodesWithText("Sensibilidad: $mapped").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /**
     * Takes the node at the given index among all nodes accepting SetProgress, in semantics tree
     * order; using an index with no node fails the test.
     */
    private fun sliders(index: Int): SemanticsNodeInteraction =
        composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]

    private fun slide(index: Int, value: Float) {
        // Setting the value through the action places the exact number without a drag, and
        // waitForIdle lets recomposition and the settings write settle before the next step.
        sliders(index).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        composeRule.waitForIdle()
    }

    /**
     * Runs one check against both settings copies, and on failure reports the whole settings
     * object that failed.
     */
    private fun assertSettings(check: SettingsData.() -> Boolean) {
        // Idle first, so the pending UI work has reached both copies before they are read.
        composeRule.waitForIdle()
        bleManager.currentSettings.value.let { assertTrue("$it", it.check()) }
        bleManager.demoManager.mockSettings.let { assertTrue("$it", it.check()) }
    }

    // Clicks through the semantics action: the collapsed demo overlay may lie over the node.
    private fun clickText(text: String) =
        composeRule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun back() =
        composeRule.onNode(hasContentDescription("Volver")).performClick()

    private fun openEntry(text: String) {
        // The entry may be off screen, so the scrollable container is scrolled to it first; this
        // requires exactly one scrollable node, otherwise onNode fails.
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        composeRule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun openSettingsEntry(text: String) {
        composeRule.onNodeWithText("WELSARIO-C DEMO").performClick()
        composeRule.waitUntil(5_000) {
            // Four tabs appear only once the demo connection is up, and the settings list lives in
            // the fourth tab (index 3).
            composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                .fetchSemanticsNodes().size == 4
        }
        composeRule.onNodeWithContentDescription("Minimizar controles").performClick() // the demo overlay
        composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[3].performClick()
        openEntry(text)
    }
}
