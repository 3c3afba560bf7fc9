/*
 * Passes the state flows of BleManager and its auth and OTA managers straight to the UI, and wraps
 * each user action in a coroutine on viewModelScope so the call does not block the caller and ends
 * with the ViewModel. The only state it owns is deviceInfo, rebuilt from bleManager.systemInfo.
 * Creating the ViewModel starts periodic scanning, and clearing it calls bleManager.cleanup, so
 * one BleManager's lifetime follows this ViewModel.
 */
package com.welsario.controller.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welsario.controller.ble.BleDevice
import com.welsario.controller.ble.BleManager
import com.welsario.controller.data.PositionData
import com.welsario.controller.data.SettingsData
import com.welsario.controller.ui.settings.DeviceInfo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for managing BLE connection to the hardware
 */
class BleViewModel(val bleManager: BleManager) : ViewModel() {

    // === Expose BleManager state flows ===
    val connectionState: StateFlow<BleManager.ConnectionState> = bleManager.connectionState
    /**
     * These are the same StateFlow objects held by BleManager, not copies, so collectors here see
     * every value BleManager emits.
     */
    val discoveredDevices: StateFlow<List<BleDevice>> = bleManager.discoveredDevices
    val currentData: StateFlow<PositionData> = bleManager.currentData
    val receivedDataCount: StateFlow<Int> = bleManager.receivedDataCount
    val syncNotification: StateFlow<Pair<String, Boolean>?> = bleManager.syncNotification
    val calibrationStatus: StateFlow<String?> = bleManager.calibrationStatus
    val isDemoMode: StateFlow<Boolean> = bleManager.isDemoMode
    val currentSettings: StateFlow<SettingsData> = bleManager.currentSettings

    // === Expose auth manager state flows ===
    val showPinDialog: StateFlow<Boolean> = bleManager.authManager.showPinDialog
    val isAuthenticated: StateFlow<Boolean> = bleManager.authManager.isAuthenticated
    val isAuthenticating: StateFlow<Boolean> = bleManager.authManager.isAuthenticating
    val authError: StateFlow<String?> = bleManager.authManager.authError

    // === Expose OTA manager state flows ===
    val isUpdating: StateFlow<Boolean> = bleManager.otaManager.isUpdating
    val updateStatus: StateFlow<String?> = bleManager.otaManager.updateStatus
    val updateError: StateFlow<String?> = bleManager.otaManager.updateError

    // === Device info state ===
    private val _deviceInfo = MutableStateFlow(DeviceInfo())
    /**
     * Read-only view of _deviceInfo; it holds a default DeviceInfo() until the first non-null
     * system info arrives.
     */
    val deviceInfo: StateFlow<DeviceInfo> = _deviceInfo

    /**
     * The systemInfo collector is launched before periodic scanning starts; launch returns at
     * once, so init does not wait for collection.
     */
    init {
        // Collect system info updates
        viewModelScope.launch {
            // Collection runs until viewModelScope is cancelled; a null value is skipped, so the
            // last known device info stays shown.
            bleManager.systemInfo.collect { systemInfo ->
                systemInfo?.let {
                    // Only name, version and date are copied; version goes into firmwareVersion
                    // and date into firmwareDate.
                    _deviceInfo.value = DeviceInfo(
                        name = it.name,
                        firmwareVersion = it.version,
                        firmwareDate = it.date
                    )
                }
            }
        }

        // Start periodic device scan
        bleManager.startPeriodicScan()
    }

    fun startScan() {
        viewModelScope.launch {
            bleManager.startScan()
        }
    }

    fun stopScan() {
        viewModelScope.launch {
            bleManager.stopScan()
        }
    }

    fun connect(device: BleDevice) {
        viewModelScope.launch {
            bleManager.connect(device)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            bleManager.disconnect()
        }
    }

    fun authenticate(pin: String) {
        viewModelScope.launch {
            bleManager.authManager.authenticate(pin)
        }
    }

    fun cancelPinRequest() {
        viewModelScope.launch {
            bleManager.authManager.cancelPinRequest()
        }
    }

    /**
     * Passes the device list as it stands when the coroutine runs, so devices found afterwards are
     * not part of this attempt.
     */
    fun attemptAutoReconnect() {
        viewModelScope.launch {
            bleManager.authManager.attemptAutoReconnect(discoveredDevices.value)
        }
    }

    fun calibrateRest() {
        viewModelScope.launch {
            bleManager.calibrateRest()
        }
    }

    fun calibrateMax() {
        viewModelScope.launch {
            bleManager.calibrateMax()
        }
    }

    /**
     * The firmware, network name and password are passed through unchanged; any checking happens
     * inside BleManager.
     */
    fun startOtaUpdate(firmware: String, ssid: String, password: String) {
        viewModelScope.launch {
            bleManager.startOtaUpdate(firmware, ssid, password)
        }
    }

    /**
     * Pairs with init: startPeriodicScan runs at construction and cleanup runs here when the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        bleManager.cleanup()
    }
}
