package com.welsario.controller.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsario.controller.ble.BleManager
import com.welsario.controller.data.Profile
import com.welsario.controller.data.ProfileDao
import com.welsario.controller.data.SettingsData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val bleManager: BleManager,
    private val profileDao: ProfileDao
) : ViewModel() {
    
    // Settings desde BLE
    val currentSettings = bleManager.currentSettings
    
    // Perfil activo
    val activeProfile = profileDao.getActiveProfileFlow()
        .stateIn(viewModelScope, SharingStarted.Lazily, null)
    
    // Flag para saber si el perfil tiene modificaciones temporales
    private val _profileModified = MutableStateFlow(false)
    val profileModified: StateFlow<Boolean> = _profileModified.asStateFlow()
    
    // Settings del perfil activo (para comparar)
    private var profileSettings: SettingsData? = null
    
    init {
        // Crear perfil por defecto si no existe
        viewModelScope.launch {
            ensureDefaultProfile()
        }
        
        // Observar cambios en el perfil activo
        viewModelScope.launch {
            // This is the only writer of profileSettings. It also subscribes activeProfile, so the
            // Lazily-shared flow starts when the view model is built. It emits null until the
            // database answers.
            activeProfile.collect { profile ->
                profileSettings = profile?.getSettings()
                checkProfileModified()
            }
        }
        
        // Observar cambios en currentSettings para detectar modificaciones
        viewModelScope.launch {
            currentSettings.collect {
                checkProfileModified()
            }
        }
    }
    
    private suspend fun ensureDefaultProfile() {
        // Takes one snapshot of the table. An empty table gets a default profile built from
        // whatever settings BLE holds right now, marked active.
        val profiles = profileDao.getAllProfiles().first()
        if (profiles.isEmpty()) {
            val defaultProfile = Profile.create(
                name = "Configuración inicial",
                settings = currentSettings.value,
                isActive = true
            )
            profileDao.insertProfile(defaultProfile)
        } else if (!profiles.any { it.isActive }) {
            // Si hay perfiles pero ninguno activo, activar el primero
            profiles.firstOrNull()?.let {
                // Activates the first profile in the order the DAO returns them.
                profileDao.setActiveProfile(it.id)
            }
        }
    }
    
    fun updateSetting(key: String, value: Any) {
        // Called synchronously, before the send is queued.
        bleManager.notifyUserInteraction()
        viewModelScope.launch {
            // Each call sends a single-key map, so several quick edits become separate sends.
            bleManager.sendPartialSettings(mapOf(key to value))
        }
    }
    
    /**
     * Descargar settings desde el dispositivo y cargarlos como modificaciones temporales
     * NO crea ni actualiza perfiles
     */
    fun loadSettingsFromDevice() {
        viewModelScope.launch {
            // Pedir settings al dispositivo
            bleManager.requestSettingsFromDevice()
            // Las settings se actualizarán automáticamente via BLE
            // y profileModified se detectará en checkProfileModified()
            // cuando se reciba la respuesta del dispositivo
        }
    }
    
    /**
     * Subir settings actuales al dispositivo SIN actualizar el perfil
     * Esto crea modificaciones temporales
     */
    fun sendSettingsToDevice() {
        viewModelScope.launch {
            bleManager.sendSettings(currentSettings.value)
            // Esto es un cambio temporal que no afecta al perfil
        }
    }
    
    /**
     * Guardar las modificaciones temporales en el perfil activo
     */
    fun saveCurrentProfile() {
        viewModelScope.launch {
            // If the active profile is still null, nothing is saved and the flag is left as is.
            activeProfile.value?.let { profile ->
                val updatedProfile = profile.updateSettings(currentSettings.value)
                profileDao.updateProfile(updatedProfile)
                _profileModified.value = false
                // El perfil ahora tiene las mismas settings, no hay modificaciones
            }
        }
    }
    
    /**
     * Cargar un perfil y activarlo como perfil activo
     */
    fun loadProfile(profile: Profile) {
        viewModelScope.launch {
            // The profile is activated before its settings are sent. The collectors above will
            // recompute the flag once both the profile and the device settings arrive, so the
            // false set below can be overwritten.
            profileDao.setActiveProfile(profile.id)
            // Enviar settings del perfil al dispositivo
            val profileSettings = profile.getSettings()
            bleManager.sendSettings(profileSettings)
            // Ahora currentSettings = profileSettings (sin modificaciones temporales)
            _profileModified.value = false
        }
    }
    
    /**
     * Restaurar settings del perfil activo en el dispositivo
     * (Borrar modificaciones temporales)
     */
    fun restoreProfileSettings() {
        viewModelScope.launch {
            // Uses the cached profile settings. If none are loaded yet, the call does nothing.
            profileSettings?.let { settings ->
                // Enviar settings originales del perfil al dispositivo
                bleManager.sendSettings(settings)
                _profileModified.value = false
            }
        }
    }
    
    /**
     * Verificar si currentSettings difieren del perfil activo
     */
    private fun checkProfileModified() {
        profileSettings?.let { savedSettings ->
            val current = currentSettings.value
            // Comparar con las settings del perfil
            _profileModified.value = !current.isEqualTo(savedSettings)
        } ?: run {
            // Without a cached profile there is nothing to compare against, so the flag is never
            // set.
            _profileModified.value = false
        }
    }
    
    /**
     * Obtener lista de modificaciones temporales respecto al perfil
     * Retorna mapa de campo -> (valor perfil, valor actual)
     */
    fun getProfileModifications(): Map<String, Pair<Any?, Any?>> {
        val modifications = mutableMapOf<String, Pair<Any?, Any?>>()
        val current = currentSettings.value
        // With no active profile loaded yet, this returns an empty map.
        val profile = profileSettings ?: return modifications
        
        // Comparar campo por campo
        val currentMap = current.toMap()
        val profileMap = profile.toMap()
        
        // Código de la variable controlada por POT3
        val currentVariableCode = current.p3Var
        
        currentMap.forEach { (key, currentValue) ->
            // Ocultar el campo controlado por POT3, salvo p3Min, p3Max y p3Var
            val shouldShow = when {
                // Skip the field whose key equals the current p3Var code, because its value
                // follows POT3. The p3Min, p3Max and p3Var keys are still reported even if p3Var
                // names one of them.
                currentVariableCode != null && key == currentVariableCode && 
                key != "p3Min" && key != "p3Max" && key != "p3Var" -> false
                // Los demás campos se muestran si difieren (verificado abajo)
                else -> true
            }
            
            if (shouldShow) {
                val profileValue = profileMap[key]
                // Only keys present in both maps with a non-null profile value are reported.
                // Fields found only in the profile are never listed, since the loop walks the
                // current map.
                if (profileValue != null && currentValue != profileValue) {
                    modifications[key] = Pair(profileValue, currentValue)
                }
            }
        }
        
        return modifications
    }
    
    /**
     * Verificar si una variable está siendo controlada por POT3
     */
    fun isVariableControlledByPot3(jsonKey: String): Boolean {
        return bleManager.isVariableControlledByPot3(jsonKey)
    }
    
    /**
     * Calcular el valor actual que está tomando la variable controlada por POT3
     */
    fun calculatePot3MappedValue(): Int {
        return bleManager.calculatePot3MappedValue()
    }
    
    /**
     * Obtener el nombre del código de variable controlada por POT3
     */
    fun getPot3VariableName(code: String): String {
        return bleManager.getPot3VariableName(code)
    }
    
    fun updateDeadZoneLow(value: Int) {
        updateSetting("dzLow", value)
    }
    
    fun updateDeadZoneHigh(value: Int) {
        updateSetting("dzHi", value)
    }
    
    fun updateDisplacement(value: Int) {
        updateSetting("desp", value)
    }
    
    fun updateCurveBase(value: Int) {
        updateSetting("cBase", value)
    }
    
    fun updateSens(value: Int) {
        updateSetting("sens", value)
    }
    
    fun updateAcAnt(value: Int) {
        updateSetting("acAnt", value)
    }
    
    fun updateTcAct(value: Int) {
        updateSetting("tcAct", value)
    }
    
    fun updateTcTim(value: Int) {
        updateSetting("tcTim", value)
    }
    
    fun updateTcFrq(value: Int) {
        updateSetting("tcFrq", value)
    }
    
    fun updateTcPrc(value: Int) {
        updateSetting("tcPrc", value)
    }
}
