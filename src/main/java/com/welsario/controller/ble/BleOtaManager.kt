/*
 * Runs a two-step over-the-air firmware update over BLE. startUpdate checks that no run is active
 * and that the BleManager reports Connected, then validates its inputs. It writes a JSON config
 * built from ssid, password and firmware to the update characteristic, waits 500 ms, and writes
 * the plain-text command "update" to the same characteristic. Progress is published through three
 * StateFlows: the write helpers put "ERROR:" codes in updateStatus, while startUpdate puts
 * readable messages in updateError. isUpdating blocks overlapping runs and is cleared in finally.
 */
package com.welsario.controller.ble

import android.annotation.SuppressLint
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Keeps no GATT reference of its own; each write reads bleManager.bluetoothGatt, so it always uses
 * whatever connection is current at that moment.
 */
class BleOtaManager(
    private val bleManager: BleManager
) {

    companion object {
        private const val TAG = "BleOtaManager"
    }

    /**
     * ignoreUnknownKeys only affects decoding, and this instance is used here only to encode
     * OtaConfig.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    // --- Estados observables ---
    private val _isUpdating = MutableStateFlow(false)
    val isUpdating: StateFlow<Boolean> = _isUpdating.asStateFlow()

    /**
     * Holds either progress text or an "ERROR:..." code set by the write helpers; it is null after
     * reset.
     */
    private val _updateStatus = MutableStateFlow<String?>(null)
    val updateStatus: StateFlow<String?> = _updateStatus.asStateFlow()

    private val _updateError = MutableStateFlow<String?>(null)
    val updateError: StateFlow<String?> = _updateError.asStateFlow()

    // --- Métodos privados OTA ---
    @SuppressLint("MissingPermission")
    private fun sendOtaConfig(firmware: String, ssid: String, password: String): Boolean {
        val gatt = bleManager.bluetoothGatt ?: run {
            Log.e(TAG, "Error: Dispositivo no conectado")
            _updateStatus.value = "ERROR:DEVICE_NOT_CONNECTED"
            return false
        }

        val characteristic = gatt.getService(BleConstants.SYSTEM_SERVICE_UUID)
            ?.getCharacteristic(BleConstants.UPDATE_CHARACTERISTIC_UUID) ?: run {
            Log.e(TAG, "Error: Característica de OTA no encontrada")
            _updateStatus.value = "ERROR:OTA_CHARACTERISTIC_NOT_FOUND"
            return false
        }

        val config = OtaConfig(ssid, password, firmware)

        // Any exception from encoding or from the write call ends up here and is reported as
        // ERROR:JSON_SERIALIZE.
        return try {
            val jsonString = json.encodeToString(OtaConfig.serializer(), config)
            val value = jsonString.toByteArray()
            Log.d(TAG, "Enviando configuración OTA para firmware: $firmware")
            characteristic.value = value
            // A false result means Android did not start the write; updateStatus then keeps its
            // previous value.
            if (!gatt.writeCharacteristic(characteristic)) return false
            _updateStatus.value = "Configuración enviada"
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error serializando configuración OTA: ${e.message}")
            _updateStatus.value = "ERROR:JSON_SERIALIZE"
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun sendOtaCommand(command: String): Boolean {
        val gatt = bleManager.bluetoothGatt ?: run {
            Log.e(TAG, "Error al enviar comando OTA: Dispositivo no conectado")
            _updateStatus.value = "ERROR:DEVICE_NOT_CONNECTED"
            return false
        }

        val characteristic = gatt.getService(BleConstants.SYSTEM_SERVICE_UUID)
            ?.getCharacteristic(BleConstants.UPDATE_CHARACTERISTIC_UUID) ?: run {
            Log.e(TAG, "Error al enviar comando OTA: Característica no encontrada")
            _updateStatus.value = "ERROR:OTA_CHARACTERISTIC_NOT_FOUND"
            return false
        }

        // Sent as raw UTF-8 bytes with no JSON wrapping, so "update" goes out as 6 bytes.
        val value = command.toByteArray()
        Log.d(TAG, "Enviando comando OTA: '$command'")
        characteristic.value = value
        // True only means the write was started, not that the device acknowledged it.
        return gatt.writeCharacteristic(characteristic)
    }

    // --- API pública ---
    suspend fun startUpdate(firmware: String, ssid: String, password: String) {
        // A second call during a run returns without touching any flow.
        if (_isUpdating.value) {
            Log.w(TAG, "Ya hay una actualización en progreso")
            return
        }

        // Reported only through updateError; isUpdating stays false and updateStatus is unchanged.
        if (bleManager.connectionState.value !is BleManager.ConnectionState.Connected) {
            _updateError.value = "No hay dispositivo conectado"
            return
        }

        Log.d(TAG, "Iniciando flujo OTA secuencial para firmware: $firmware")
        _isUpdating.value = true
        _updateStatus.value = "Iniciando actualización..."
        _updateError.value = null

        try {
            // The check sits inside try so it is reported through updateError. For example, an
            // ssid of "  " yields the "obligatorios" message.
            if (firmware.isBlank() || ssid.isBlank() || password.isBlank()) {
                throw IllegalArgumentException("Firmware, SSID y contraseña son obligatorios")
            }

            _updateStatus.value = "Enviando configuración..."
            if (!sendOtaConfig(firmware, ssid, password)) {
                throw Exception("Error enviando configuración OTA")
            }
            Log.d(TAG, "Configuración OTA enviada")
            // Android's GATT allows one outstanding operation, so an immediate second write on the
            // same connection could be refused.
            delay(500)

            _updateStatus.value = "Iniciando actualización en dispositivo..."
            if (!sendOtaCommand("update")) {
                throw Exception("Error enviando comando 'update'")
            }
            Log.d(TAG, "Comando 'update' enviado exitosamente")
            _updateStatus.value = "Actualización iniciada. El dispositivo se reiniciará en 3 minutos."

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error en actualización OTA: ${e.message}")
            _updateError.value = e.message ?: "Error desconocido"
            _updateStatus.value = "Error en actualización"
        } finally {
            // Runs on success, failure and cancellation, so a later startUpdate is never blocked
            // by a stale flag.
            _isUpdating.value = false
        }
    }

    /**
     * Clears only the observable state; it does not stop a startUpdate coroutine that is still
     * running.
     */
    fun reset() {
        _isUpdating.value = false
        _updateStatus.value = null
        _updateError.value = null
    }
}
