/*
 * Exercises the realtime, chart and calibration tabs against the demo controller on a fixed 411 by
 * 914 dp screen. connectDemo taps the demo entry, waits for the four tabs and returns the
 * activity's BleViewModel, so tests can set the demo trigger and pots directly. The chart test
 * walks the classic View tree to find the LineChart that holds the "Posición" data set, then
 * inspects its entries and its redraw through Robolectric's shadow. The calibration test advances
 * the main looper by hand so that the timed notifications expire.
 */
package com.welsario.controller.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.github.mikephil.charting.charts.LineChart
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.R
import com.welsario.controller.viewmodel.BleViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Realtime, chart and calibration tabs (jobs 6, 7, 8) with the demo controller and its panel (job 2). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class TabsTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    private val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun connectDemo(): BleViewModel {
        composeRule.onNodeWithText("WELSARIO-C DEMO").performClick()
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(tabs).fetchSemanticsNodes().size == 4 }
        return ViewModelProvider(composeRule.activity)[BleViewModel::class.java]
    }

    /**
     * Waits up to 5 s for any node whose text equals the argument.
     */
    private fun shows(text: String) =
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun realtimeFollowsTheDemoTriggerAndPotsAndCountsFrames() {
        val demo = connectDemo().bleManager.demoManager
        demo.setTriggerValue(60)
        demo.setPot1Value(80)
        // Trigger 60 and pot 80 show up as percentage labels; this checks only that each text
        // appears somewhere, not which widget shows it.
        shows("60%")
        shows("80%")

        val label = composeRule.activity.getString(R.string.realtime_data_received)
        // Finds the frame counter label by substring, because the count follows it, and parses the
        // last space-separated token as the number.
        fun count() = composeRule.onNodeWithText(label, substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringAfterLast(' ').toInt()
        val first = count()
        // Passes only once at least one more frame is counted within 5 s.
        composeRule.waitUntil(5_000) { count() > first }
    }

    @Test
    fun chartGetsPositionAccelerationAndBrakeAndClearEmptiesThem() {
        connectDemo().bleManager.demoManager.setTriggerValue(60)
        // Index 1 is the chart tab.
        composeRule.onAllNodes(tabs)[1].performClick()
        composeRule.onNodeWithText("Gráfico en Tiempo Real").assertExists()

        // Depth-first search of the View hierarchy for LineChart instances, since a chart View is
        // not reachable through semantics queries.
        fun charts(v: View): List<LineChart> =
            if (v is LineChart) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { charts(g.getChildAt(it)) } }.orEmpty()
        // Returns the data sets of the first chart that has one labelled "Posición", or null until
        // such a chart is populated.
        fun sets() = charts(composeRule.activity.window.decorView)
            .mapNotNull { it.data?.dataSets }.firstOrNull { sets -> sets.any { it.label == "Posición" } }
        // Waits until the newest position point equals the trigger value set above, 60.
        composeRule.waitUntil(5_000) { sets()?.first()?.entries?.lastOrNull()?.y == 60f }
        assertEquals(listOf("Posición", "Aceleración", "Freno"), sets()!!.map { it.label })
        // With the trigger at 60, the brake line's latest point is expected to be 0.
        assertEquals(0f, sets()!![2].entries.last().y)

        // Clearing redraws the chart with no line left
        val chart = charts(composeRule.activity.window.decorView).first { it.data?.dataSets.orEmpty().any { s -> s.label == "Posición" } }
        // Resets the shadow's invalidation flag, so the check below sees only the redraw caused by
        // "Limpiar".
        shadowOf(chart).clearWasInvalidated()
        composeRule.onNodeWithContentDescription("Limpiar").performSemanticsAction(SemanticsActions.OnClick)
        // Both conditions must hold on the same chart instance: it was redrawn, and every data set
        // is empty.
        assertTrue(shadowOf(chart).wasInvalidated() && chart.data?.dataSets.orEmpty().all { it.entries.isEmpty() })
    }

    @Test
    fun calibrationShowsEachResultAndDemoPanelCollapsesAndExpands() {
        connectDemo()
        composeRule.onNodeWithContentDescription("Minimizar controles").performClick()
        composeRule.onNodeWithText("Controles Demo").assertDoesNotExist()
        // Index 2 is the calibration tab.
        composeRule.onAllNodes(tabs)[2].performClick()

        // The notification over the tabs goes after 3 s; the calibration screen keeps the result.
        composeRule.onNodeWithText("Calibrar Reposo").performClick()
        // Moves the main looper forward 3 s so the timed notification is gone, leaving only the
        // calibration screen's own copy of the result text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        composeRule.onNodeWithText("Posición de reposo calibrada (DEMO)").assertIsDisplayed()
        composeRule.onNodeWithText("Calibrar Tope Superior").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        composeRule.onNodeWithText("Posición de aceleración calibrada (DEMO)").assertIsDisplayed()

        // Expanding the panel brings back the "Controles Demo" text that collapsing removed.
        composeRule.onNodeWithContentDescription("Expandir controles").performClick()
        composeRule.onNodeWithText("Controles Demo").assertIsDisplayed()
    }
}
