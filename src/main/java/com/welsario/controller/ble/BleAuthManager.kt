/*
 * Runs PIN authentication for a BLE device on top of BleManager and publishes progress as
 * StateFlows for the UI. startAuthentication first sends an auth_status probe and waits up to one
 * second; a positive answer skips the PIN, while a negative answer, a timeout or a failed send
 * moves on to a stored PIN or the PIN dialog. BleManager reports results back through
 * onAuthStatusResponse, onAuthenticationSuccess and onAuthenticationFailure, and all timeouts and
 * delayed retries go through one main-looper Handler. Per-device PINs, the last device name and
 * the manual-disconnect flag live in SharedPreferences and drive attemptAutoReconnect. A separate
 * HTTP call checks a device ID against a validation server.
 */
package com.welsario.controller.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Gestor de autenticación BLE con PINs por dispositivo
 */
class BleAuthManager(
    private val bleManager: BleManager,
    private val context: Context
) {
    
    /**
     * Each delay in RETRY_DELAYS is chosen by failure count, so its entries line up with the first
     * MAX_AUTH_RETRIES - 1 failures. At MAX_AUTH_RETRIES failures the flow stops instead of
     * waiting again.
     */
    companion object {
        private const val TAG = "BleAuthManager"
        private const val PREFS_NAME = "ble_auth_prefs"
        private const val AUTH_STATUS_TIMEOUT = 1000L // 1 segundo para esperar auth_status
        private const val AUTH_TIMEOUT = 5000L // 5 segundos para timeout de autenticación
        private const val MAX_AUTH_RETRIES = 5
        // Delays progresivos de reintento [1500, 3000, 4500, 6000, 7500]
        private val RETRY_DELAYS = listOf(1500L, 3000L, 4500L, 6000L, 7500L)
        // Servidor de validación de controladores (los tests lo apuntan a 127.0.0.1)
        var validationUrl = "https://api.controller-service.example/controller"
    }
    
    /**
     * Used only by validateDeviceWithServer. Each call gives up after 5 seconds to connect or 5
     * seconds without data while reading.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    
    /**
     * ignoreUnknownKeys applies only when decoding, here the stored PIN map; encoding is
     * unaffected.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Opened through the application context so the stored PINs and flags are shared across
     * screens and outlive the Context passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // Estados de autenticación
    private val _showPinDialog = MutableStateFlow(false)
    /**
     * Set true when a PIN must be typed in; attemptAutoReconnect never shows it.
     */
    val showPinDialog: StateFlow<Boolean> = _showPinDialog.asStateFlow()
    
    private val _isAuthenticated = MutableStateFlow(false)
    /**
     * Becomes true either through onAuthenticationSuccess or directly in startAuthentication for
     * null or exempt devices. handleDisconnection and onAuthenticationFailure set it back to
     * false.
     */
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()
    
    private val _isAuthenticating = MutableStateFlow(false)
    /**
     * True from the moment a PIN is sent until success, failure or disconnection.
     * attemptAutoReconnect refuses to start while it is true.
     */
    val isAuthenticating: StateFlow<Boolean> = _isAuthenticating.asStateFlow()
    
    private val _authError = MutableStateFlow<String?>(null)
    /**
     * Holds a user-facing message, or null once a new attempt starts or succeeds.
     */
    val authError: StateFlow<String?> = _authError.asStateFlow()
    
    // Estados internos
    private var currentDevice: BluetoothDevice? = null
    private var currentDeviceName: String? = null // Nombre del dispositivo, usado como clave del PIN guardado
    private var currentPin: String? = null // PIN actual siendo usado
    /**
     * Set only from authenticate(), so it is non-null only for a PIN typed by the user; a stored
     * PIN sent automatically leaves it null and onAuthenticationSuccess falls back to currentPin.
     */
    private var pinToSaveOnSuccess: String? = null // PIN a guardar solo si auth es exitosa
    /**
     * Reset by startAuthentication, success and disconnection; onAuthenticationFailure raises it
     * and stops at MAX_AUTH_RETRIES.
     */
    private var authRetryCount = 0
    private var authTimeoutRunnable: Runnable? = null
    /**
     * Guards against a late auth_status reply starting a second PIN flow after the one-second
     * timeout has already started one.
     */
    private var waitingForAuthStatusResponse = false
    private var authStatusTimeoutRunnable: Runnable? = null
    /**
     * Every timeout and delayed step is posted here. handleDisconnection can then cancel them all
     * at once with removeCallbacksAndMessages.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // Claves de SharedPreferences
    private val pinStorageKey = "welsario_device_pins"
    private val lastDeviceKey = "welsario_last_device"
    /**
     * All three keys live in the same private preferences file; the PIN map is stored as one JSON
     * string under pinStorageKey.
     */
    private val manualDisconnectionKey = "welsario_manual_disconnection"
    
    // Flag para evitar reconexiones automáticas simultáneas
    var isAutoReconnectInProgress = false
        /**
         * Outside code can read the flag but can only clear it through resetAutoReconnectFlag;
         * attemptAutoReconnect sets it and onAuthenticationSuccess clears it.
         */
        internal set
    
    /**
     * Only logs. It reports whether the PIN entry exists and which device names have PINs, never
     * the PIN values.
     */
    init {
        Log.d(TAG, "═══════════════════════════════════════════════════════")
        Log.d(TAG, "🔧 BleAuthManager INICIALIZADO")
        Log.d(TAG, "📂 SharedPreferences file: $PREFS_NAME")
        Log.d(TAG, "📋 Contenido de SharedPreferences: ${prefs.all.keys}")
        
        // Debug inicial de estado de autenticación
        val initialPinsJson = prefs.getString(pinStorageKey, null)
        Log.d(TAG, "🔑 RAW PINs al inicio: ${if (initialPinsJson != null) "presente" else "NULL"}")
        val initialPins = getStoredPins()
        Log.d(TAG, "🔑 PINs parseados al inicio: ${initialPins.keys.joinToString(", ").ifEmpty { "ninguno" }}")
        Log.d(TAG, "═══════════════════════════════════════════════════════")
    }
    
    /**
     * Obtiene todos los PINs guardados por nombre de dispositivo
     */
    private fun getStoredPins(): Map<String, String> {
        // The PIN map is stored as a JSON object of device name to PIN, for example
        // {"NAME":"12345"}.
        val prefsData = prefs.getString(pinStorageKey, null)
        Log.d(TAG, "📖 Leyendo PINs guardados: ${if (prefsData != null) "presente" else "vacío"}")
        
        return if (prefsData != null) {
            try {
                val decoded = json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), prefsData)
                Log.d(TAG, "📖 PINs decodificados: ${decoded.keys.joinToString(", ")}")
                decoded
            } catch (e: Exception) {
                Log.e(TAG, "Error al decodificar PINs guardados: ${e.message}")
                // Unreadable stored data is treated as no PINs. The next setStoredPins call then
                // replaces it with only the newly saved entry.
                emptyMap()
            }
        } else emptyMap()
    }
    
    /**
     * Guarda los PINs por dispositivo
     */
    private fun setStoredPins(pins: Map<String, String>) {
        // Always rewrites the whole map, so callers read with getStoredPins, change a copy and
        // write it back.
        val encoded = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), pins)
        Log.d(TAG, "💾 Guardando PINs: ${pins.keys.joinToString(", ")}")
        // commit() blocks until the write finishes and returns whether it succeeded. The read-back
        // check below therefore sees the new value.
        val success = prefs.edit().putString(pinStorageKey, encoded).commit() // Usar commit() para escritura SÍNCRONA
        Log.d(TAG, "💾 Resultado de guardado: ${if (success) "ÉXITO" else "FALLIDO"}")
        
        // Verificar que se guardó
        val verification = prefs.getString(pinStorageKey, null)
        // Compares the string read back with the string just encoded. A mismatch is only logged
        // and is not reported to the caller.
        if (verification == encoded) {
            Log.d(TAG, "✅ VERIFICADO: PIN guardado correctamente en SharedPreferences")
        } else {
            Log.e(TAG, "❌ ERROR DE VERIFICACIÓN: Lo guardado != Lo leído")
        }
    }
    
    /**
     * Obtiene el nombre del último dispositivo conectado
     */
    fun getLastConnectedDevice(): String? {
        // Returns null until a device has authenticated successfully, or after
        // clearReconnectionInfo.
        return prefs.getString(lastDeviceKey, null)
    }
    
    private fun setLastConnectedDevice(deviceName: String?) {
        // Putting null removes the key in SharedPreferences, which is how clearReconnectionInfo
        // forgets the last device.
        prefs.edit().putString(lastDeviceKey, deviceName).apply()
    }
    
    /**
     * Obtiene si el último desconexión fue manual
     */
    fun getWasLastDisconnectionManual(): Boolean {
        // Defaults to false, so with no stored value auto-reconnect is allowed.
        return prefs.getBoolean(manualDisconnectionKey, false)
    }
    
    /**
     * Establece si el último desconexión fue manual
     */
    fun setWasLastDisconnectionManual(wasManual: Boolean) {
        prefs.edit().putBoolean(manualDisconnectionKey, wasManual).apply()
    }
    
    /**
     * Verifica si un dispositivo requiere autenticación PIN
     * Todos los dispositivos REALES requieren autenticación
     * Solo los dispositivos DEMO (dirección 00:00:00:00:00:00) no lo requieren
     */
    fun requiresAuthentication(device: BluetoothDevice): Boolean {
        // Solo el dispositivo DEMO no requiere autenticación
        val isDemo = device.address == "00:00:00:00:00:00"
        // True for every device whose address differs from the fixed literal above; only that
        // single address skips the PIN flow.
        return !isDemo
    }
    
    /**
     * Inicia el proceso de autenticación para un dispositivo
     */
    fun startAuthentication(device: BluetoothDevice?, deviceName: String?) {
        currentDevice = device
        currentDeviceName = deviceName
        // Each new device starts with the full MAX_AUTH_RETRIES attempts.
        authRetryCount = 0 // Resetear contador de reintentos
        
        if (device == null || deviceName == null) {
            // Sin dispositivo o sin nombre - no necesita autenticación
            _isAuthenticated.value = true
            // This early exit calls BleManager directly and skips this class's
            // onAuthenticationSuccess. No PIN or last-device name is stored, and the pending flags
            // are not reset.
            bleManager.onAuthenticationSuccess()
            return
        }
        
        if (!requiresAuthentication(device)) {
            // Dispositivo demo - no necesita autenticación
            _isAuthenticated.value = true
            bleManager.onAuthenticationSuccess()
            return
        }
        
        // Enviar auth_status primero
        Log.d(TAG, "🔍 Verificando estado de autenticación del dispositivo...")
        // The result arrives later, through onAuthStatusResponse or the one-second timeout.
        checkAuthenticationStatus()
    }
    
    /**
     * Verifica el estado de autenticación enviando {"cmd":"auth_status"}
     * Tiene un timeout de 1 segundo
     */
    private fun checkAuthenticationStatus() {
        // Enviar comando auth_status
        if (!bleManager.sendAuthStatusRequest()) {
            Log.w(TAG, "⚠️ No se pudo enviar solicitud de estado, procediendo con PIN")
            // If the probe cannot be sent, waiting is pointless, so the PIN flow starts at once
            // with no timeout posted.
            proceedWithPinAuthentication()
            return
        }
        
        // Set before posting the timeout, so whichever of the reply or the timeout runs first
        // clears it and the other does nothing.
        waitingForAuthStatusResponse = true
        
        // Configurar timeout de 1 segundo
        cancelAuthStatusTimeout()
        // A runnable left over from an earlier check is removed first, so only one timeout is ever
        // pending.
        authStatusTimeoutRunnable = Runnable {
            if (waitingForAuthStatusResponse) {
                Log.d(TAG, "⏰ Timeout de auth_status (1s) - procediendo con autenticación PIN")
                waitingForAuthStatusResponse = false
                proceedWithPinAuthentication()
            }
        }
        // AUTH_STATUS_TIMEOUT is 1000 ms. A reply arriving after that is dropped by the guard in
        // onAuthStatusResponse.
        handler.postDelayed(authStatusTimeoutRunnable!!, AUTH_STATUS_TIMEOUT)
    }
    
    /**
     * Cancela el timeout de auth_status
     */
    private fun cancelAuthStatusTimeout() {
        // Removes only that runnable from the handler; any other delayed steps stay queued.
        authStatusTimeoutRunnable?.let { handler.removeCallbacks(it) }
        authStatusTimeoutRunnable = null
    }
    
    /**
     * Llamado cuando recibimos la respuesta de auth_status
     */
    internal fun onAuthStatusResponse(isAuthenticated: Boolean) {
        // A reply after the timeout finds the flag already false and is ignored, so only one PIN
        // flow runs.
        if (!waitingForAuthStatusResponse) return // tras el timeout el flujo PIN ya está en marcha
        cancelAuthStatusTimeout()
        waitingForAuthStatusResponse = false
        
        if (isAuthenticated) {
            Log.d(TAG, "✅ Dispositivo ya autenticado (respuesta de auth_status)")
            // Reaches the full success path. With no PIN sent in this session, currentPin and
            // pinToSaveOnSuccess are null, so nothing new is written to the PIN map.
            onAuthenticationSuccess()
        } else {
            Log.d(TAG, "🔑 Dispositivo NO autenticado, procediendo con PIN")
            // Delay de 300ms antes de continuar con el PIN
            handler.postDelayed({ proceedWithPinAuthentication() }, 300)
        }
    }
    
    /**
     * Procede con el flujo de autenticación PIN
     */
    private fun proceedWithPinAuthentication() {
        // Usar currentDeviceName como key para obtener PIN guardado
        val deviceKey = currentDeviceName
        
        Log.d(TAG, "🔑 proceedWithPinAuthentication - deviceKey: '$deviceKey'")
        
        // Only reached if startAuthentication was skipped or handleDisconnection ran;
        // currentDeviceName is never cleared by disconnection.
        if (deviceKey == null) {
            Log.e(TAG, "❌ deviceKey es null, no se puede autenticar")
            return
        }
        
        val storedPins = getStoredPins()
        Log.d(TAG, "🔑 PINs disponibles: ${storedPins.keys.joinToString(", ").ifEmpty { "ninguno" }}")
        Log.d(TAG, "🔑 Total de PINs guardados: ${storedPins.size}")
        
        // The lookup uses the advertised device name exactly as given, so two devices with the
        // same name share one stored PIN.
        val pin = storedPins[deviceKey]
        Log.d(TAG, "🔑 PIN para '$deviceKey': ${if (pin != null) "ENCONTRADO (${pin.length} chars)" else "NO ENCONTRADO"}")
        
        // A stored PIN is sent without showing the dialog; if it fails, onAuthenticationFailure
        // shows the dialog after the retry delay.
        if (pin != null) {
            Log.d(TAG, "🔑 PIN guardado encontrado para $deviceKey, autenticando automáticamente...")
            _isAuthenticating.value = true
            attemptAuthentication(pin)
        } else {
            Log.d(TAG, "🔑 No hay PIN guardado para $deviceKey, mostrando diálogo...")
            // Nothing else happens until the user calls authenticate or cancelPinRequest.
            _showPinDialog.value = true
        }
    }
    
    /**
     * Intenta autenticarse con el PIN proporcionado por el usuario
     * Este PIN será guardado SOLO si la autenticación es exitosa
     */
    fun authenticate(pin: String) {
        // Validar PIN (debe tener 5 dígitos)
        if (pin.length != BleConstants.PIN_LENGTH) {
            // Only the length is compared with BleConstants.PIN_LENGTH; the characters themselves
            // are not checked here. The retry counter is not touched.
            _authError.value = "El PIN debe tener 5 dígitos"
            return
        }
        
        _showPinDialog.value = false
        _isAuthenticating.value = true
        _authError.value = null
        
        // Guardar el PIN temporalmente (se guardará si es exitoso)
        pinToSaveOnSuccess = pin
        // The PIN stays pending and is written to storage only in onAuthenticationSuccess;
        // onAuthenticationFailure drops it.
        Log.d(TAG, "🔑 PIN ingresado por usuario guardado para guardar si auth es exitosa")
        
        attemptAuthentication(pin)
    }
    
    /**
     * Intenta autenticar con el PIN proporcionado
     */
    private fun attemptAuthentication(pin: String) {
        // Kept so onAuthenticationSuccess can save a stored PIN that was sent automatically, since
        // pinToSaveOnSuccess is null on that path.
        currentPin = pin // Guardar el PIN actual para usarlo al guardar si es exitoso
        // The Boolean only says whether the command could be sent. The real verdict arrives later
        // through onAuthenticationSuccess or onAuthenticationFailure.
        if (bleManager.authenticate(pin)) {
            // Iniciar timeout de autenticación
            cancelAuthTimeout()
            authTimeoutRunnable = Runnable {
                // Both flags are checked because an earlier failure or success may already have
                // ended the attempt without cancelling this runnable; it then does nothing instead
                // of counting a second failure.
                if (_isAuthenticating.value && !_isAuthenticated.value) {
                    Log.d(TAG, "⏰ Timeout de autenticación - no se recibió respuesta en ${AUTH_TIMEOUT}ms")
                    onAuthenticationFailure()
                }
            }
            // AUTH_TIMEOUT is 5000 ms. No reply within that time counts as one failed attempt.
            handler.postDelayed(authTimeoutRunnable!!, AUTH_TIMEOUT)
        } else {
            // A send failure counts as a failed attempt right away and uses up one of the
            // MAX_AUTH_RETRIES attempts.
            onAuthenticationFailure()
        }
    }
    
    /**
     * Cancela el timeout de autenticación
     */
    private fun cancelAuthTimeout() {
        authTimeoutRunnable?.let { handler.removeCallbacks(it) }
        authTimeoutRunnable = null
    }
    
    /**
     * Llamado cuando la autenticación es exitosa
     */
    internal fun onAuthenticationSuccess() {
        Log.d(TAG, "✅ Autenticación exitosa")
        
        // Cancelar timeout
        cancelAuthTimeout()
        
        // Success ends any auto-reconnect, so attemptAutoReconnect can run again after a later
        // disconnection.
        isAutoReconnectInProgress = false // Resetear flag
        Log.d(TAG, "🔄 Flag isAutoReconnectInProgress reseteado tras autenticación exitosa")
        
        _isAuthenticated.value = true
        _isAuthenticating.value = false
        _showPinDialog.value = false
        _authError.value = null
        authRetryCount = 0 // Resetear contador de reintentos
        
        // Actualizar el último dispositivo conectado
        if (currentDeviceName != null) {
            // The name saved here is what attemptAutoReconnect later matches against scan results.
            setLastConnectedDevice(currentDeviceName)
            Log.d(TAG, "💾 Último dispositivo conectado: $currentDeviceName")
        }
        
        // Guardar PIN si fue autorizado (solo ahora que sabemos que funciona)
        val deviceKey = currentDeviceName
        if (deviceKey != null) {
            // A user-typed PIN wins; otherwise the stored PIN just used is written back, which
            // leaves the map unchanged in value.
            val pinToSave = pinToSaveOnSuccess ?: currentPin // Usar pinToSaveOnSuccess o fallback a currentPin
            if (pinToSave != null) {
                val pins = getStoredPins().toMutableMap()
                val oldPin = pins[deviceKey]
                pins[deviceKey] = pinToSave
                setStoredPins(pins)
                Log.d(TAG, "💾 PIN guardado para dispositivo: $deviceKey (era: ${if (oldPin != null) "otro PIN" else "ninguno"})")
            } else {
                // Happens when success came from the auth_status reply and no PIN was sent in this
                // session.
                Log.d(TAG, "⚠️ No hay PIN para guardar (ya autenticado desde sesión anterior)")
            }
        } else {
            Log.e(TAG, "❌ currentDeviceName es null, no se puede guardar PIN")
        }
        
        // Resetear flag de desconexión manual tras autenticación exitosa
        setWasLastDisconnectionManual(false)
        
        // Limpiar PINs temporales
        currentPin = null
        // Clearing both means a later success from auth_status cannot save a stale PIN from this
        // attempt.
        pinToSaveOnSuccess = null
        
        // Notificar al gestor BLE
        bleManager.onAuthenticationSuccess()
    }
    
    /**
     * Llamado cuando la autenticación falla
     */
    internal fun onAuthenticationFailure() {
        // The logged attempt number is one-based, taken before authRetryCount is raised.
        Log.e(TAG, "❌ Autenticación fallida (intento ${authRetryCount + 1}/$MAX_AUTH_RETRIES)")
        
        // NO resetear isAutoReconnectInProgress aquí
        
        _isAuthenticated.value = false
        _isAuthenticating.value = false
        pinToSaveOnSuccess = null // Limpiar PIN pendiente si falló
        // After the increment the counter equals the number of failures so far, for example 1
        // after the first failure.
        authRetryCount++
        
        // Verificar límite de intentos
        if (authRetryCount >= MAX_AUTH_RETRIES) {
            // On the fifth failure the flow stops. The dialog is hidden, the stored PIN for this
            // name is deleted, and the link is dropped one second later.
            _authError.value = "Demasiados intentos fallidos"
            _showPinDialog.value = false
            
            // Eliminar PIN guardado para este dispositivo si falló 5 veces
            currentDeviceName?.let { deviceKey ->
                val pins = getStoredPins().toMutableMap()
                // The map is only rewritten if an entry actually existed for this name.
                if (pins.containsKey(deviceKey)) {
                    pins.remove(deviceKey)
                    setStoredPins(pins)
                    Log.d(TAG, "🗑️ PIN guardado eliminado para dispositivo: $deviceKey tras $MAX_AUTH_RETRIES intentos fallidos")
                }
            }
            
            // The delay lets the error state reach observers before disconnecting;
            // handleDisconnection cancels this if the link drops first.
            handler.postDelayed({ bleManager.disconnect() }, 1000)
            return
        }
        
        // Calcular delay progresivo [1500, 3000, 4500, 6000, 7500]
        val delay = RETRY_DELAYS.getOrElse(authRetryCount - 1) { RETRY_DELAYS.last() }
        
        // The delay is taken from RETRY_DELAYS at authRetryCount - 1, so the first failure waits
        // 1500 ms and the fourth waits 6000 ms before the dialog reopens.
        Log.d(TAG, "⏳ Reintento en ${delay}ms (delay progresivo como iOS)")
        
        // Mostrar error y permitir reintento
        _authError.value = "PIN incorrecto"
        // Only the dialog is reopened; the next attempt starts when the user submits a PIN through
        // authenticate.
        handler.postDelayed({ _showPinDialog.value = true }, delay)
    }
    
    /**
     * Maneja la desconexión del dispositivo
     */
    fun handleDisconnection() {
        // Both timeouts are cancelled by reference and their fields are cleared; the broad removal
        // below also drops unnamed posts such as the 300 ms PIN step, a retry dialog or a pending
        // disconnect.
        cancelAuthTimeout()
        cancelAuthStatusTimeout()
        // Only messages posted through this Handler instance are removed, so other users of the
        // main looper are unaffected.
        handler.removeCallbacksAndMessages(null) // también el PIN o el diálogo pendientes
        waitingForAuthStatusResponse = false
        
        _isAuthenticated.value = false
        _isAuthenticating.value = false
        _showPinDialog.value = false
        _authError.value = null
        currentDevice = null
        // currentDeviceName is kept, as are the stored PINs, the last device and
        // isAutoReconnectInProgress.
        authRetryCount = 0
        currentPin = null
        pinToSaveOnSuccess = null
        
        // NO limpiar PINs ni último dispositivo aquí
    }
    
    /**
     * Limpia recursos
     */
    fun cleanup() {
        // Cancelar todos los timeouts pendientes
        cancelAuthTimeout()
        // Only the two tracked timeouts are cancelled here; other delayed posts on the handler
        // stay queued.
        cancelAuthStatusTimeout()
        
        // Cerrar cliente HTTP
        httpClient.dispatcher.executorService.shutdown()
        // Follows the executor shutdown so idle pooled connections are closed too.
        httpClient.connectionPool.evictAll()
        
        Log.d(TAG, "🧹 BleAuthManager cleanup completado")
    }
    
    /**
     * Lets the connection layer clear the guard when an auto-reconnect ends without success, since
     * onAuthenticationFailure leaves it set.
     */
    fun resetAutoReconnectFlag() {
        isAutoReconnectInProgress = false
    }
    
    /**
     * Limpia toda la información de reconexión guardada
     */
    fun clearReconnectionInfo() {
        // Removes the last-device key, so attemptAutoReconnect stops at its last-device check.
        setLastConnectedDevice(null)
        // Writes an empty JSON map rather than deleting the key, so every stored PIN is gone.
        setStoredPins(emptyMap())
        Log.d(TAG, "Información de reconexión completamente limpiada")
    }
    
    // Gestión de reconexión automática
    
    /**
     * Intenta reconexión automática si hay un PIN y último dispositivo guardado
     * @param devices Lista de dispositivos escaneados por BleManager
     */
    fun attemptAutoReconnect(devices: List<BleDevice>) {
        // Guards against starting a second connect while one is still running.
        if (isAutoReconnectInProgress) {
            Log.w(TAG, "⚠️ Reconexión automática ya en progreso. Cancelando nuevo intento.")
            return
        }

        if (_isAuthenticating.value) {
            Log.w(TAG, "⚠️ Conexión o autenticación en progreso. Cancelando reconexión automática.")
            return
        }

        // Verificar si la última desconexión fue manual
        if (getWasLastDisconnectionManual()) {
            Log.d(TAG, "❌ No se reconecta automáticamente - última desconexión fue manual")
            return
        }

        // Conditions so far: no reconnect running, no authentication running, last disconnect not
        // manual. The last device name and its PIN must also exist.
        val lastDeviceName = getLastConnectedDevice()
        if (lastDeviceName == null) {
            Log.w(TAG, "⚠️ No hay último dispositivo conocido para reconectar.")
            return
        }

        val storedPins = getStoredPins()
        // Auto-reconnect only targets devices that can sign in without the dialog, because
        // proceedWithPinAuthentication will find this PIN.
        if (storedPins[lastDeviceName] == null) {
            Log.w(TAG, "⚠️ No hay PIN guardado para el último dispositivo conocido: $lastDeviceName")
            return
        }

        // Dirigir el intento de conexión únicamente al último dispositivo conocido
        val deviceToConnect = devices.find { it.name == lastDeviceName }
        // Scanning may call this again and again; it returns quietly until a device whose name
        // exactly equals the saved name appears.
        if (deviceToConnect == null) {
            Log.d(TAG, "⏳ Último dispositivo '$lastDeviceName' no encontrado aún en el escaneo")
            return
        }

        Log.d(TAG, "🔄 Intentando reconexión automática a: ${deviceToConnect.name}")
        // Set before connect so any scan callback during the connect is turned away by the first
        // guard.
        isAutoReconnectInProgress = true
        // Only the first scanned device with the matching name is used.
        bleManager.connect(deviceToConnect)
    }
    
    /**
     * Cancela el diálogo de PIN
     */
    fun cancelPinRequest() {
        // Cancelling drops the link rather than leaving an unauthenticated connection open.
        _showPinDialog.value = false
        _authError.value = null
        // Disconnection is handled by BleManager; this class clears its own state in
        // handleDisconnection.
        bleManager.disconnect()
    }
    
    /**
     * Extrae el ID numérico del nombre del dispositivo
     * Formato: WELSARIO-C535678 -> 535678
     */
    private fun extractDeviceId(deviceName: String): String {
        // The prefix may appear anywhere in the name; everything after its first occurrence is
        // returned as the ID.
        val prefix = BleConstants.DEVICE_NAME_PREFIX
        val prefixIndex = deviceName.indexOf(prefix)
        if (prefixIndex != -1) {
            val start = prefixIndex + prefix.length
            return deviceName.substring(start)
        }
        // An empty string means the prefix was not found, or nothing follows it;
        // validateDeviceWithServer treats both as invalid without any network call.
        return ""
    }
    
    /**
     * Valida el dispositivo contra el servidor
     */
    fun validateDeviceWithServer(deviceName: String, callback: (Boolean) -> Unit) {
        // With a prefix of length n found at index 0, the ID is the name from index n onward.
        val deviceId = extractDeviceId(deviceName)
        if (deviceId.isEmpty()) {
            Log.w(TAG, "No se pudo extraer ID del dispositivo: $deviceName")
            callback(false)
            return
        }
        
        Log.d(TAG, "🔍 Validando dispositivo con servidor - ID: $deviceId")
        
        val request = DeviceValidationRequest(deviceId)
        // The body is the DeviceValidationRequest serialised to JSON and sent as application/json.
        val requestBody = json.encodeToString(DeviceValidationRequest.serializer(), request)
            .toRequestBody("application/json".toMediaType())
        
        val httpRequest = Request.Builder()
            .url(validationUrl)
            .post(requestBody)
            .build()
        
        // enqueue runs the call on OkHttp's background threads, so the callback is not invoked on
        // the main thread.
        httpClient.newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "❌ Error validando dispositivo: ${e.message}")
                callback(false)
            }
            
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read only for logging; a missing body logs as empty.
                    val responseBody = it.body?.string() ?: ""
                    // Only status 200 counts as valid; any other code, even another 2xx, or a
                    // network error gives false.
                    val isValid = it.isSuccessful && it.code == 200
                    
                    if (isValid) {
                        Log.d(TAG, "✅ Dispositivo validado correctamente - respuesta: $responseBody")
                    } else {
                        Log.w(TAG, "❌ Dispositivo no válido - código: ${it.code}, body: $responseBody")
                    }
                    
                    // Each path calls the callback exactly once, and response.use closes the
                    // response afterwards.
                    callback(isValid)
                }
            }
        })
    }
}
