package com.welsario.controller.ble

import android.bluetooth.BluetoothStatusCodes
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.R
import com.welsario.controller.stubs.ControllerStandIn
import com.welsario.controller.viewmodel.BleViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class SettingsSyncTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val s = ControllerSession(compose)
    private val c get() = s.controller

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(compose).around(s)

    @Before
    fun connect() = s.connectWithPin()

    /**
     * Reduces each write to the key set of its JSON object, so a test compares which fields went
     * to which characteristic, not their values. A write that is not a JSON object throws.
     */
    private fun keysWrittenTo(uuid: java.util.UUID) =
        c.textsWrittenTo(uuid).map { Json.parseToJsonElement(it).jsonObject.keys }

    /**
     * Opens the settings tab, then taps each entry's string resource in order, going down through
     * the nested screens.
     */
    private fun openSettings(vararg entries: Int) {
        s.tab(R.string.nav_settings)
        entries.forEach { s.tap(s.text(it)) }
    }

    @Test
    fun anEditGoesAsPartialJsonAndTheEchoConfirmsIt() {
        openSettings(R.string.settings_map, R.string.map_dead_zones)
        c.change("dzHi", 12) // the controller's own change reaches the screen
        s.idle(0)
        compose.onNodeWithText("12%").assertExists()

        // Sets the first slider on screen, the low dead zone, straight to 10 through its progress
        // action.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        s.idle(100)
        // Only the changed key is written to the map characteristic, and only once.
        assertEquals(listOf("""{"dzLow":10}"""), c.textsWrittenTo(BleConstants.MAP_CHARACTERISTIC_UUID))
        assertEquals(10, c.settings["dzLow"])
        compose.onNodeWithText("Ajustes sincronizados").assertExists()
    }

    @Test
    fun realtimeFramesReachTheRealtimeTab() {
        // These values travel in the frames that follow, as trigger and POT3 percentages.
        c.trigger = 60
        c.pot3 = 33
        repeat(3) { c.sendFrame() }
        s.idle(0)
        compose.onNodeWithText("60%").assertExists()
        compose.onNodeWithText("33%").assertExists()
        // The received counter counts each of the three frames.
        compose.onNodeWithText("${s.text(R.string.realtime_data_received)}: 3").assertExists()
    }

    @Test
    fun calibrationSuccessAndRefusalReachTheCalibrationTab() {
        s.tab(R.string.nav_calibration)
        s.tap("Calibrar Tope Superior")
        assertTrue(s.shown("Posición de aceleración calibrada"))
        c.refuseCalibration = true
        s.tap("Calibrar Reposo")
        assertTrue(s.shown("Error en calibración"))
        // Each calibration write is a single command byte: 2 for the upper stop, then 1 for rest.
        assertEquals(listOf(2, 1), c.writes.filter { it.first == BleConstants.CALIBRATION_CHARACTERISTIC_UUID }
            .map { it.second.single().toInt() })

        // A new connection (here the demo's) starts without the last controller's result
        s.idle(3000) // the notification goes
        s.disconnect()
        s.tap("WELSARIO-C DEMO")
        s.until { s.tabsShown() }
        s.tab(R.string.nav_calibration)
        assertFalse(s.shown("Error en calibración"))
    }

    @Test
    fun systemInfoFillsTheSystemScreen() {
        openSettings(R.string.settings_system)
        s.idle(100)
        listOf(c.name, c.version, c.date).forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun firmwareUpdateSendsConfigThenCommandAndBlankFieldsAreRefused() {
        openSettings(R.string.settings_system)
        // Start, confirm, then 600 ms of looper time for the write result and the message.
        fun update() {
            s.tap(s.text(R.string.ota_start_update))
            s.tap(s.text(R.string.ok))
            s.idle(600)
        }
        update()
        // With all three fields blank, the app refuses before writing anything to the update
        // characteristic.
        compose.onNodeWithText("Firmware, SSID y contraseña son obligatorios").assertExists()
        assertTrue(c.writes.none { it.first == BleConstants.UPDATE_CHARACTERISTIC_UUID })

        // Fields are found by their label text and their contents replaced.
        mapOf("Firmware" to "2.4.0", "SSID" to "taller", "Contraseña WiFi" to "secreto1")
            .forEach { (label, value) -> compose.onNodeWithText(label).performTextReplacement(value) }
        // The phone's stack refuses the config write (busy): the update stops, with no command sent
        val gatt = shadowOf(ViewModelProvider(compose.activity)[BleViewModel::class.java].bleManager.bluetoothGatt)
        // The busy result is set only between the confirmation and the reset, so only the config
        // write made on confirm is refused.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        s.tap(s.text(R.string.ota_start_update))
        s.tap(s.text(R.string.ok))
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        s.idle(600)
        compose.onNodeWithText("Error enviando configuración OTA").assertExists()
        assertTrue(c.writes.none { it.first == BleConstants.UPDATE_CHARACTERISTIC_UUID })

        update()
        compose.onNodeWithText("Actualización iniciada. El dispositivo se reiniciará en 3 minutos.").assertExists()
        // The update command is the plain text update, sent after the config.
        assertEquals("update", c.textsWrittenTo(BleConstants.UPDATE_CHARACTERISTIC_UUID).last())
        assertEquals("""{"ssid":"taller","password":"secreto1","firmware":"2.4.0"}""", c.otaConfig.toString())
        assertEquals("IN_PROGRESS", c.otaResult)
        assertTrue(ShadowLog.getLogs().none { "secreto1" in it.msg || "taller" in it.msg }) // credentials stay out of the log
    }

    @Test
    fun syncRules() {
        // Routing: "send to device" writes each characteristic once, with its own keys only
        openSettings()
        // Sends the whole current settings set to the controller.
        s.tap(s.text(R.string.settings_send_to_device))
        // Gives 5 s of looper time for the writes to go out one after another.
        s.idle(5000)
        ControllerStandIn.KEYS.forEach { (uuid, keys) -> assertEquals(listOf(keys.toSet()), keysWrittenTo(uuid)) }

        // EXTRA always carries the three p3 fields; a differing echo is resent at most 3 times,
        // then the controller's value is taken
        c.writes.clear()
        c.heldKeys += "p3Var"
        s.tap(s.text(R.string.settings_pot3))
        // Chooses the sensitivity mode for POT3.
        compose.onNode(hasText("Sensibilidad") and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
        // Checks for 6 s in 100 ms steps that the synced message never shows while the differing
        // echo is being resent.
        repeat(60) { s.idle(100); assertFalse(s.shown("Ajustes sincronizados")) } // not while it is resent
        val extra = c.textsWrittenTo(BleConstants.EXTRA_CHARACTERISTIC_UUID)
        // The first write plus three resends.
        assertEquals(4, extra.size)
        extra.forEach { assertEquals("""{"p3Var":"sens","p3Min":10,"p3Max":90}""", it) }
        // The screen ends on the controller's held mode, brake percentage, instead of the user's
        // choice.
        compose.onNode(hasText("Porcentaje de Freno") and isSelectable()).assertIsSelected()
    }
}
