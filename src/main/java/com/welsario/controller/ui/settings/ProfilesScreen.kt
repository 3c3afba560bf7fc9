/*
 * Shows the saved profiles in a lazy list and routes each action to a view model. Loading goes to
 * settingsViewModel; creating, duplicating and deleting go to profileViewModel. Local state
 * chooses the open dialog: a flag for create, and a nullable target profile each for duplicate and
 * delete. Each is cleared before its action runs. Two effects, which live as long as the screen,
 * collect error and success messages into one shared snackbar host. The name dialog serves both
 * create and duplicate and passes its text to onSave.
 */
package com.welsario.controller.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.filterNotNull

import com.welsario.controller.R
import com.welsario.controller.data.Profile
import com.welsario.controller.viewmodel.ProfileViewModel
import com.welsario.controller.viewmodel.SettingsViewModel

/**
 * Lista de perfiles guardados: crear, cargar, duplicar y eliminar.
 *
 * Los mensajes de error y de éxito del view model se muestran en un snackbar y se borran en cuanto
 * se recogen, así el mismo mensaje puede volver a mostrarse en el siguiente intento.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilesScreen(
    profileViewModel: ProfileViewModel,
    settingsViewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    // The list recomposes on every emission of profiles. Keying the items by id lets each card
    // keep its state when profiles move or are removed.
    val profiles by profileViewModel.profiles.collectAsState()
    // One host is remembered across recompositions and shared by both message effects.
    val snackbarHostState = remember { SnackbarHostState() }

    // A true flag or a non-null profile means the matching dialog is drawn at the end of this
    // function, and false or null means it is closed.
    var showCreateDialog by remember { mutableStateOf(false) }
    var profileToDuplicate by remember { mutableStateOf<Profile?>(null) }
    var profileToDelete by remember { mutableStateOf<Profile?>(null) }

    // showSnackbar suspends until the snackbar goes away, so messages arriving meanwhile are shown
    // one after the other.
    LaunchedEffect(Unit) {
        // filterNotNull drops the null that clearError leaves behind, so only real messages reach
        // the snackbar. Clearing happens before showSnackbar suspends.
        profileViewModel.error.filterNotNull().collect { message ->
            profileViewModel.clearError()
            snackbarHostState.showSnackbar(message)
        }
    }
    // Both effects call showSnackbar on the same host, which queues the calls, so an error and a
    // success message appear one after the other rather than together.
    LaunchedEffect(Unit) {
        profileViewModel.successMessage.filterNotNull().collect { message ->
            profileViewModel.clearSuccessMessage()
            snackbarHostState.showSnackbar(message)
        }
    }

    // The top bar's create icon only sets showCreateDialog, and the dialog itself is drawn after
    // the Scaffold. The snackbar host fills the Scaffold slot.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ProfilesTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ProfilesBackIcon) },
                actions = { IconButton(onClick = { showCreateDialog = true }, content = CreateProfileIcon) }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // LazyColumn requires unique keys, so two profiles with the same id would make it
            // throw.
            items(profiles, key = { it.id }) { profile ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (profile.isActive)
                            MaterialTheme.colorScheme.primaryContainer
                        else
                            MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // weight(1f) gives the name all the width left over, which keeps the badge
                        // at the end of the row.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                profile.name,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // The badge uses the same isActive test as the card color above, so an
                            // active profile gets both.
                            if (profile.isActive) {
                                Surface(
                                    color = MaterialTheme.colorScheme.primary,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    Box(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
                                        ActiveProfileBadge()
                                    }
                                }
                            }
                        }
                        // The buttons are aligned to the end. Load acts at once, while duplicate
                        // and delete only store the profile, which opens their dialogs.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // Loading activates the profile and sends its settings to the device.
                            TextButton(
                                onClick = { settingsViewModel.loadProfile(profile) },
                                content = LoadProfileButtonContent
                            )
                            // The stored profile is read back by the dialog below, both for its
                            // title and as the source passed to duplicateProfile.
                            TextButton(
                                onClick = { profileToDuplicate = profile },
                                content = DuplicateProfileButtonContent
                            )
                            // Also offered for the active profile; the view model refuses that
                            // deletion with its own message.
                            TextButton(
                                onClick = { profileToDelete = profile },
                                content = DeleteProfileButtonContent
                            )
                        }
                    }
                }
            }
        }
    }

    // This dialog and the two below sit after the Scaffold, so they draw over it.
    if (showCreateDialog) {
        // currentSettings.value is read when Save is tapped, so the new profile gets the settings
        // of that moment, not those from when the dialog opened.
        ProfileNameDialog(
            title = stringResource(R.string.profiles_new),
            onSave = { name ->
                showCreateDialog = false
                profileViewModel.createProfile(name, settingsViewModel.currentSettings.value)
            },
            onDismiss = { showCreateDialog = false }
        )
    }

    // The title joins the localized word and the source name with a colon. For example, a profile
    // named Pista gives the duplicate text followed by ": Pista".
    profileToDuplicate?.let { profile ->
        ProfileNameDialog(
            title = "${stringResource(R.string.profiles_duplicate)}: ${profile.name}",
            onSave = { name ->
                profileToDuplicate = null
                profileViewModel.duplicateProfile(profile, name)
            },
            onDismiss = { profileToDuplicate = null }
        )
    }

    // profileToDelete is cleared before deleteProfile runs, so the dialog closes whether or not
    // the view model accepts the deletion.
    profileToDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = { profileToDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        profileToDelete = null
                        profileViewModel.deleteProfile(profile)
                    },
                    content = DeleteProfileConfirmLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { profileToDelete = null }, content = DeleteProfileCancelLabel)
            },
            title = DeleteProfileTitle,
            text = { Text("¿Eliminar el perfil '${profile.name}'?") }
        )
    }
}

/**
 * Diálogo con el campo del nombre, usado para crear y para duplicar. El nombre se pasa tal cual:
 * las comprobaciones (vacío, repetido) son del view model.
 */
@Composable
private fun ProfileNameDialog(
    title: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Plain remember suffices because the dialog leaves composition when closed, so each opening
    // starts with an empty name.
    var name by remember { mutableStateOf("") }

    // Save passes the text unchanged, even when it is empty. Closing is left to onSave, which
    // clears the caller's own state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name) }, content = ProfileNameSaveLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = ProfileNameCancelLabel) },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = ProfileNameFieldLabel,
                singleLine = true
            )
        }
    )
}
