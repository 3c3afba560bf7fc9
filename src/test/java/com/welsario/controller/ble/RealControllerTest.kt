package com.welsario.controller.ble

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.R
import com.welsario.controller.stubs.ControllerStandIn
import com.welsario.controller.stubs.ValidationServerStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** MainActivity with the validation server (knowing controller 123456) and that controller. */
internal class ControllerSession(private val compose: AndroidComposeTestRule<*, MainActivity>) : ExternalResource() {
    /**
     * Knows only ID 123456, so the stranger 999999 in the refused-ID test is rejected.
     */
    val server = ValidationServerStandIn("123456")
    /**
     * Uses the same ID as the server and PIN as its PIN, so connectWithPin succeeds.
     */
    val controller = ControllerStandIn("123456", PIN)

    override fun before() {
        BleAuthManager.validationUrl = server.url
        controller.start()
        // Idling for zero time still runs the tasks already due on the main looper, so the
        // controller's advertising is picked up before the test body runs.
        idle(0)
    }

    override fun after() = server.close()

    fun text(id: Int): String = compose.activity.getString(id)

    /**
     * Advances Robolectric's paused main looper by ms of fake time, running every task and delay
     * due in that span, then waits for Compose to settle. This lets tests skip over app delays
     * such as retry waits without real waiting.
     */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Runs the app's main looper until [done]; the validation server answers on its own thread. */
    fun until(done: () -> Boolean) {
        // The limit uses the real clock because the server answers in real time on another thread
        // while the looper runs on fake time. Each turn gives that thread 5 ms of real time and
        // advances the looper by 50 ms.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            Thread.sleep(5)
            idle(50)
        }
    }

    /**
     * Counts all matching nodes, so a missing text gives false instead of failing, and a text
     * shown twice does not fail either.
     */
    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text] through its semantics action, scrolling a lazy list to it first. */
    fun tap(text: String) {
        // Scrolls only when the text is missing, using the first list that can scroll to a node. A
        // semantics click still works when another element covers the node.
        if (!shown(text)) compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        idle(0)
    }

    /**
     * The settings tab label exists only once connected, so its presence stands for the whole tab
     * bar.
     */
    fun tabsShown() = shown(text(R.string.nav_settings))

    fun tab(id: Int) {
        // The selectable matcher picks the tab itself, not a title with the same text.
        compose.onNode(hasText(text(id)) and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
        idle(0)
    }

    /** Taps the controller in the list and waits for the PIN dialog or the tabs. */
    fun connect() {
        tap(controller.name)
        // A stored PIN can skip the dialog, so either outcome ends the wait.
        until { shown(text(R.string.auth_title)) || tabsShown() }
    }

    fun enterPin(pin: String) {
        // onNode needs exactly one editable node, the PIN field. Replacing instead of appending
        // means each retry starts from an empty field.
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        tap(text(R.string.auth_authenticate))
    }

    /**
     * Tap, enter PIN, wait for the tabs, then wait for the reads that follow.
     */
    fun connectWithPin() {
        connect()
        enterPin(PIN)
        until { tabsShown() }
        idle(3000) // settings and system info are read after the subscriptions
    }

    fun disconnect() {
        tab(R.string.nav_settings)
        // Finds the disconnect button on the settings tab by its content description.
        compose.onNodeWithContentDescription(text(R.string.devices_disconnect)).performSemanticsAction(SemanticsActions.OnClick)
        idle(0)
    }

    companion object {
        /**
         * The PIN the session's controller is created with, and the one connectWithPin enters.
         */
        const val PIN = "24680"
    }
}

@RunWith(AndroidJUnit4::class)
class RealControllerTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val s = ControllerSession(compose)

    /**
     * Befores run from the outer rule inward and afters in reverse. So the session starts against
     * a running activity and closes its server before the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(compose).around(s)

    @Test
    fun connectsWithPinAndShowsTheControllersOwnSettings() {
        s.connectWithPin()
        // The server was asked exactly once, and about this controller only.
        assertEquals(listOf("123456"), s.server.asked)
        s.tab(R.string.nav_settings)
        s.tap(s.text(R.string.settings_map))
        // pBase 42 - pMarg 12 and pMax 35 - cMarg 20 at pot 0: the controller's values, not the defaults
        compose.onNodeWithText("Efectiva: 30%").assertExists()
        compose.onNodeWithText("Pot Máx: 15%").assertExists()
    }

    @Test
    fun refusedIdShowsTheValidationErrorAndDoesNotConnect() {
        // An ID the session's server was not given, so validation refuses it.
        val stranger = ControllerStandIn("999999", "11111").start()
        s.idle(0)
        s.tap(stranger.name)
        s.until { s.shown(s.text(R.string.device_validation_error)) }
        assertEquals(listOf("999999"), s.server.asked)
        assertFalse(stranger.connected)
        assertTrue(s.shown("WELSARIO-C DEMO"))
    }

    @Test
    fun reconnectsAfterLinkLossButNotAfterUserDisconnect() {
        s.connectWithPin()
        // An unrequested drop, unlike disconnect(), after which the app is expected to reconnect
        // on its own.
        s.controller.dropLink()
        s.idle(100)
        // After 100 ms the tabs are already gone, so link loss returns to the list before any
        // reconnection.
        assertFalse(s.tabsShown())
        s.until { s.tabsShown() && s.controller.connected }
        // The reconnection reuses the PIN that was accepted, so no dialog opens.
        assertFalse(s.shown(s.text(R.string.auth_title)))

        s.disconnect()
        // Runs 30 s of fake time, in which any scheduled reconnection would fire. The controller
        // must stay disconnected and still listed.
        s.idle(30_000)
        assertFalse(s.controller.connected)
        compose.onNodeWithText(s.controller.name).assertExists()
    }

    @Test
    fun pinRules() {
        val wrongPin = "11111"
        s.connect()
        // Four digits break the five-digit rule and bring up the length message.
        s.enterPin("1234")
        compose.onNodeWithText("El PIN debe tener 5 dígitos").assertExists()

        // A wrong PIN: the dialog comes back after the delay, with the error
        s.enterPin(wrongPin)
        // At 1000 ms the dialog is still gone, and by 1500 ms the error is shown, which brackets
        // the delay between these two points.
        s.idle(1000)
        assertFalse(s.shown(s.text(R.string.auth_title)))
        s.idle(500)
        compose.onNodeWithText("PIN incorrecto").assertExists()

        // Cancel disconnects
        s.tap(s.text(R.string.cancel))
        // Cancel ends the link, not just the dialog.
        assertFalse(s.controller.connected)
        assertTrue(s.shown("WELSARIO-C DEMO"))

        // The PIN that worked is reused by the next connection, with no dialog
        s.connectWithPin()
        s.disconnect()
        s.connect()
        // connect() waits for either the dialog or the tabs; seeing the tabs proves the dialog was
        // skipped.
        assertTrue(s.tabsShown())

        // The controller's PIN changed: the stored one fails, and with four more failures the app
        // disconnects and forgets it
        s.disconnect()
        s.controller.pin = "97531"
        s.connect()
        // Before each of the four wrong entries, the dialog with the error must be back.
        repeat(4) {
            s.until { s.shown(s.text(R.string.auth_title)) }
            compose.onNodeWithText("PIN incorrecto").assertExists()
            s.enterPin(wrongPin)
        }
        // Gives the last failure's delay time to pass, after which the link is closed.
        s.idle(1500)
        assertFalse(s.controller.connected)
        s.connect()
        // With the PIN forgotten, the next connection asks for one again, and the dialog opens
        // without the earlier error.
        assertTrue(s.shown(s.text(R.string.auth_title)))
        assertFalse(s.shown("PIN incorrecto"))
    }
}
