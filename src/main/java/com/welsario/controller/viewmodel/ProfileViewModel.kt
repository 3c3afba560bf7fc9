/*
 * Exposes the stored profiles and the active profile from ProfileDao as StateFlows, and runs
 * create, activate, update, duplicate and delete operations as coroutines in viewModelScope. Each
 * operation sets isLoading, clears error, checks its input against the cached profiles.value
 * snapshot, calls the DAO, then posts a success or error text; loading is reset in finally. The
 * overloads taking a Profile only forward its id. The UI resets the messages through clearError
 * and clearSuccessMessage, because the operations never clear successMessage themselves.
 */
package com.welsario.controller.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsario.controller.data.Profile
import com.welsario.controller.data.ProfileDao
import com.welsario.controller.data.SettingsData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val profileDao: ProfileDao
) : ViewModel() {

    /**
     * Lazily starts collecting on the first subscriber and keeps collecting until viewModelScope
     * is cancelled; before the DAO first emits, value is emptyList, so lookups against
     * profiles.value find nothing.
     */
    val profiles: StateFlow<List<Profile>> = profileDao.getAllProfiles()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Same StateFlow instance as profiles under a second name.
     */
    val allProfiles: StateFlow<List<Profile>> = profiles

    val activeProfile: StateFlow<Profile?> = profileDao.getActiveProfileFlow()
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * A null active profile maps to 0L, and 0L is also the initial value, so 0 means no active
     * profile is known.
     */
    val activeProfileId: StateFlow<Long> = activeProfile
        .map { it?.id ?: 0L }
        .stateIn(viewModelScope, SharingStarted.Lazily, 0L)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    /**
     * Create new profile
     */
    fun createProfile(name: String, settings: SettingsData) {
        viewModelScope.launch {
            // Loading is set before try so that finally resets it on every path, including each
            // early return@launch.
            _isLoading.value = true
            try {
                _error.value = null

                if (name.isBlank()) {
                    _error.value = "El nombre del perfil no puede estar vacío"
                    return@launch
                }

                // Exact, case-sensitive match against the current snapshot, e.g. "Race" and "race"
                // count as different names.
                val existingProfile = profiles.value.any { it.name == name }
                if (existingProfile) {
                    _error.value = "Ya existe un perfil con ese nombre"
                    return@launch
                }

                // The new profile is inserted without changing activeProfile; the UI sees it once
                // getAllProfiles emits again.
                val newProfile = Profile.create(name, settings, false)
                profileDao.insertProfile(newProfile)
                _successMessage.value = "Perfil '$name' creado"
            } catch (e: Exception) {
                _error.value = "Error creando perfil: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Load/activate a profile by ID
     */
    fun loadProfile(profileId: Long) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _error.value = null
                profileDao.setActiveProfile(profileId)
                // The name is read from the snapshot after activation; an id absent from the list
                // gives the message "Perfil '' cargado".
                val profileName = profiles.value.find { it.id == profileId }?.name ?: ""
                _successMessage.value = "Perfil '${profileName}' cargado"
            } catch (e: Exception) {
                _error.value = "Error cargando perfil: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Load/activate a profile
     */
    fun loadProfile(profile: Profile) {
        loadProfile(profile.id)
    }

    /**
     * Update an existing profile with new settings
     */
    fun updateProfile(profile: Profile, newSettings: SettingsData) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _error.value = null
                // The message uses the name of the profile passed in, not of the value returned by
                // updateSettings.
                val updatedProfile = profile.updateSettings(newSettings)
                profileDao.updateProfile(updatedProfile)
                _successMessage.value = "Perfil '${profile.name}' actualizado"
            } catch (e: Exception) {
                _error.value = "Error actualizando perfil: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Duplicate a profile by ID
     */
    fun duplicateProfile(profileId: Long, newName: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _error.value = null

                if (newName.isBlank()) {
                    _error.value = "El nombre del perfil no puede estar vacío"
                    return@launch
                }

                val existingProfile = profiles.value.any { it.name == newName }
                if (existingProfile) {
                    _error.value = "Ya existe un perfil con ese nombre"
                    return@launch
                }

                // The source is looked up after the name checks, so a blank newName reports the
                // empty-name error even for an unknown id.
                val sourceProfile = profiles.value.find { it.id == profileId }
                if (sourceProfile == null) {
                    _error.value = "Perfil no encontrado"
                    return@launch
                }

                val duplicatedProfile = sourceProfile.duplicate(newName)
                profileDao.insertProfile(duplicatedProfile)
                _successMessage.value = "Perfil duplicado como '$newName'"
            } catch (e: Exception) {
                _error.value = "Error duplicando perfil: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Duplicate a profile
     */
    fun duplicateProfile(profile: Profile, newName: String) {
        duplicateProfile(profile.id, newName)
    }

    /**
     * Delete a profile by ID
     */
    fun deleteProfile(profileId: Long) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _error.value = null
                val profile = profiles.value.find { it.id == profileId }
                if (profile == null) {
                    _error.value = "Perfil no encontrado"
                    return@launch
                }

                // isActive comes from the snapshot, so the profile the snapshot marks active is
                // refused and left in the DAO.
                if (profile.isActive) {
                    _error.value = "No se puede eliminar el perfil activo"
                    return@launch
                }

                profileDao.deleteProfile(profile)
                _successMessage.value = "Perfil '${profile.name}' eliminado"
            } catch (e: Exception) {
                _error.value = "Error eliminando perfil: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Delete a profile
     */
    fun deleteProfile(profile: Profile) {
        deleteProfile(profile.id)
    }

    /**
     * Operations clear error only when they start, so a failure text stays visible until this is
     * called or another operation runs.
     */
    fun clearError() {
        _error.value = null
    }

    /**
     * successMessage is never reset by the operations, so an old success text can remain alongside
     * a newer error until this runs.
     */
    fun clearSuccessMessage() {
        _successMessage.value = null
    }
}
