/*
 * A UI test of the demo path with no real controller. Tapping the demo entry opens the four-tab
 * screen. A disconnect through the BleViewModel's BleManager then returns to the device list, with
 * the demo marked as disconnected. BluetoothReady runs first so the activity starts with
 * permissions and an enabled adapter.
 */
package com.welsario.controller.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.viewmodel.BleViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Demo connection (job 2): the list's demo controller opens the tabs, disconnect returns to the list. */
@RunWith(AndroidJUnit4::class)
class DeviceListTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    @Test
    fun demoControllerOpensTheTabsAndDisconnectReturnsToTheList() {
        // Tabs are matched by their Tab role, so the count does not depend on the labels.
        val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        composeRule.onNodeWithText("WELSARIO-C DEMO").performClick()
        // Waits for all four tabs, since the demo connection is not immediate.
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(tabs).fetchSemanticsNodes().size == 4 }
        composeRule.onNodeWithText("Controles Demo").assertExists()

        // Calls disconnect directly on the BleManager held by the activity's BleViewModel, without
        // going through any button.
        ViewModelProvider(composeRule.activity)[BleViewModel::class.java].bleManager.disconnect()
        composeRule.onNodeWithText("WELSARIO-C DEMO").assertExists()
        composeRule.onNodeWithText("Desconectado (DEMO)").assertExists()
        // No tab is left once the list is back.
        composeRule.onAllNodes(tabs).assertCountEquals(0)
    }
}
