/*
 * UI tests of the profiles screen, reached with the demo controller. They cover creating, loading,
 * duplicating and deleting profiles, and the refusals for blank or taken names and for deleting
 * the active profile. The tests act through the screen but read results from the activity's
 * ProfileViewModel, SettingsViewModel and BleViewModel. They wait up to five seconds for updates
 * that arrive asynchronously. Loading is followed all the way to the demo manager's mock settings.
 */
package com.welsario.controller.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.BluetoothReady
import com.welsario.controller.MainActivity
import com.welsario.controller.viewmodel.BleViewModel
import com.welsario.controller.viewmodel.ProfileViewModel
import com.welsario.controller.viewmodel.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Profiles screen (job 17), reached from the settings tab with the demo controller. */
@RunWith(AndroidJUnit4::class)
class ProfilesScreenTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    /**
     * A getter, so each use asks the provider for the view model of the current activity.
     */
    private val profiles get() = ViewModelProvider(composeRule.activity)[ProfileViewModel::class.java]

    @Test
    fun createLoadDuplicateAndDelete() {
        openProfiles()
        // A fresh start has one profile, the initial one, marked as active.
        showsWithin("Configuración inicial")
        composeRule.onNodeWithText("ACTIVO").assertExists()

        createProfile("Pista")
        showsWithin("Pista")
        // The device then drifts from the saved profile; loading it sends the saved settings back.
        val saved = profiles.profiles.value.first { it.name == "Pista" }.getSettings()
        // Moves the current low dead zone 7 away from the saved value, so loading has something to
        // restore.
        ViewModelProvider(composeRule.activity)[SettingsViewModel::class.java].updateDeadZoneLow(saved.dzLow + 7)
        tap(composeRule.onAllNodesWithText("Cargar")[0]) // newest first: "Pista"
        val bleManager = ViewModelProvider(composeRule.activity)[BleViewModel::class.java].bleManager
        // Loading is done once Pista is the active profile and the BleManager's low dead zone is
        // back to the saved value.
        composeRule.waitUntil(5_000) {
            profiles.profiles.value.firstOrNull { it.isActive }?.name == "Pista" &&
                bleManager.currentSettings.value.dzLow == saved.dzLow
        }
        // The demo manager's mock settings hold the restored value too, so the load reached the
        // device side.
        assertEquals(saved.dzLow, bleManager.demoManager.mockSettings.dzLow)

        tap(composeRule.onAllNodesWithText("Duplicar")[0])
        // The duplicate dialog's name field is the only text field on screen.
        composeRule.onNode(hasSetTextAction()).performTextInput("Pista 2")
        composeRule.onNodeWithText("Guardar").performClick()
        showsWithin("Pista 2")
        val copy = profiles.profiles.value.first { it.name == "Pista 2" }
        // A duplicate is not made active.
        assertFalse(copy.isActive)
        // The copy's settings equal the saved Pista's, compared as maps.
        assertEquals(saved.toMap(), copy.getSettings().toMap())

        // The position in the view model's list is used as the position among the Eliminar
        // buttons, so both must be in the same order.
        val initial = profiles.profiles.value.indexOfFirst { it.name == "Configuración inicial" }
        tap(composeRule.onAllNodesWithText("Eliminar")[initial])
        // The dialog's own Eliminar confirms the deletion; the card buttons with the same text are
        // outside the dialog.
        composeRule.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        // The initial profile can be deleted now because Pista is the active one.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("Configuración inicial").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun blankOrTakenNamesAndTheActiveProfileAreRefused() {
        openProfiles()
        showsWithin("Configuración inicial")

        // Saves with no name typed.
        createProfile("")
        showsWithin("El nombre del perfil no puede estar vacío")
        // The initial profile's name is already taken.
        createProfile("Configuración inicial")
        showsWithin("Ya existe un perfil con ese nombre")
        // The only profile is the active one, so there is a single Eliminar button and the
        // deletion must be refused.
        tap(composeRule.onNodeWithText("Eliminar"))
        composeRule.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        showsWithin("No se puede eliminar el perfil activo")

        // None of the refused actions changed the list.
        assertEquals(listOf("Configuración inicial"), profiles.profiles.value.map { it.name })
    }

    private fun createProfile(name: String) {
        composeRule.onNodeWithContentDescription("Crear Perfil").performClick()
        // An empty name types nothing, so the field stays blank.
        if (name.isNotEmpty()) composeRule.onNode(hasSetTextAction()).performTextInput(name)
        composeRule.onNodeWithText("Guardar").performClick()
    }

    // The floating demo panel can cover the lower cards, so their buttons are pressed through semantics.
    private fun tap(button: SemanticsNodeInteraction) = button.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waits up to 5 s for at least one node with the text, and fails the test on timeout.
     */
    private fun showsWithin(text: String) =
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Path: demo entry, wait for the tabs, hide the overlay, settings tab, scroll to Perfiles,
     * open it.
     */
    private fun openProfiles() {
        composeRule.onNodeWithText("WELSARIO-C DEMO").performClick()
        val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(tabs).fetchSemanticsNodes().size == 4 }
        composeRule.onNodeWithContentDescription("Minimizar controles").performClick() // the demo overlay covers the list
        // The settings tab is found by position, as the fourth tab.
        composeRule.onAllNodes(tabs)[3].performClick()
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Perfiles"))
        composeRule.onNodeWithText("Perfiles").performClick()
    }
}
