/*
 * Drives one Bluetooth LE peripheral end to end, keeping every connection state, decoded data
 * frame and settings value in StateFlows for the UI to observe. A scan finds named devices that
 * match the prefix. connect() then checks the name with a server, and connectGatt and an MTU
 * request of 512 follow. Service discovery finds the auth characteristic, and BleAuthManager runs
 * the PIN exchange. Only after that are notifications enabled on the data and settings
 * characteristics, one descriptor write at a time, before the initial settings and system info are
 * read. Settings writes update the local copy at once, then wait for the device's echo and resend
 * mismatched fields. Platform callbacks hand most state changes to a main-looper Handler, and a
 * demo device replaces the radio with BleDemoManager.
 */
package com.welsario.controller.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import com.welsario.controller.R
import com.welsario.controller.data.CalibrationResponse
import com.welsario.controller.data.PositionData
import com.welsario.controller.data.PositionDataStruct
import com.welsario.controller.data.SettingsData
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject

/**
 * One instance owns at most one BluetoothGatt at a time. Every field below is mutated either from
 * platform callbacks or from runnables on the main-looper handler, which is why most state changes
 * in callbacks are wrapped in handler.post.
 */
class BleManager(private val context: Context) {
    
    companion object {
        private const val TAG = "BleManager"
    }
    
    // Estados de conexión
    sealed class ConnectionState {
        /**
         * The states move Disconnected, Scanning, Connecting, Authenticating and Connected in that
         * order. startScan only starts from Disconnected, and stopScan only acts from Scanning, so
         * the value also works as the guard between scanning and connecting.
         */
        object Disconnected : ConnectionState()
        object Scanning : ConnectionState()
        object Connecting : ConnectionState()
        /**
         * Set only once the auth notification subscription is confirmed in onDescriptorWrite, just
         * before BleAuthManager starts the PIN exchange.
         */
        object Authenticating : ConnectionState()
        object Connected : ConnectionState()
    }
    
    // Bluetooth components
    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Both the adapter and its LE scanner are read once, when the manager is constructed, and kept
     * for the life of the instance.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    private val bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
    
    // Gestores
    val authManager = BleAuthManager(this, context)
    val demoManager = BleDemoManager()
    /**
     * The OTA manager receives this instance and works through the internal bluetoothGatt field,
     * so it always uses whatever connection is current.
     */
    val otaManager = BleOtaManager(this)
    
    // Handler para reconexión automática y polling
    internal var autoReconnectRunnable: Runnable? = null
    /**
     * Both reconnect runnables are cancelled and nulled together whenever a GATT connection comes
     * up or a manual connect() begins, so a stale attempt cannot fire over a fresh session.
     */
    internal var disconnectionReconnectRunnable: Runnable? = null
    private var autoScanRunnable: Runnable? = null
    private val prefs: SharedPreferences = context.getSharedPreferences("ble_prefs", Context.MODE_PRIVATE)
    
    // Escaneo automático
    private val AUTO_SCAN_INTERVAL = 10000L // 10 segundos
    private val AUTO_SCAN_DURATION = 5000L // 5 segundos
    
    // Estado actual
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    /**
     * Read-only view of the state. Every write goes through _connectionState, which this class
     * alone changes.
     */
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    
    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices.asStateFlow()
    
    private val _currentData = MutableStateFlow(PositionData())
    val currentData: StateFlow<PositionData> = _currentData.asStateFlow()
    
    private val _currentSettings = MutableStateFlow(SettingsData())
    val currentSettings: StateFlow<SettingsData> = _currentSettings.asStateFlow()
    
    /**
     * Counts realtime frames (real or simulated) and goes back to 0 on every disconnect.
     */
    private val _receivedDataCount = MutableStateFlow(0)
    val receivedDataCount: StateFlow<Int> = _receivedDataCount.asStateFlow()
    
    /**
     * Holds a message and an isError flag. showNotification sets it and posts a reset to null
     * three seconds later.
     */
    private val _syncNotification = MutableStateFlow<Pair<String, Boolean>?>(null)
    val syncNotification: StateFlow<Pair<String, Boolean>?> = _syncNotification.asStateFlow()
    
    /**
     * Cleared at the start of every connect() call, so one session's calibration result never
     * shows during the next.
     */
    private val _calibrationStatus = MutableStateFlow<String?>(null)
    val calibrationStatus: StateFlow<String?> = _calibrationStatus.asStateFlow()
    
    private val _isDemoMode = MutableStateFlow(false)
    val isDemoMode: StateFlow<Boolean> = _isDemoMode.asStateFlow()
    
    private val _systemInfo = MutableStateFlow<SystemInfo?>(null)
    val systemInfo: StateFlow<SystemInfo?> = _systemInfo.asStateFlow()
    
    // Handler para operaciones
    private val handler = Handler(Looper.getMainLooper())
    private var scanTimeout: Runnable? = null
    
    // Control de flujo
    private var ignoreIncomingSettings = false
    /**
     * These two flags work as a pair. ignoreIncomingSettings stops handleSettingsData from merging
     * device values while a write is in flight, and waitingForConfirmation sends those echoes to
     * processSettingsConfirmation. sendPartialSettings sets both. A full match, or the 10 s
     * timeout, clears them.
     */
    private var waitingForConfirmation = false
    /**
     * Example: notifyUserInteraction at t=1000 ms. A settings packet at t=1300 is dropped (300 <
     * 500), and one at t=1600 is merged.
     */
    private val quietPeriod = 500L // ms
    private var lastUserInteractionTime: Long? = null
    /**
     * Compared against minTimeBetweenRequests. A non-forced request 3000 ms after the previous one
     * is dropped, and one after 6000 ms goes through.
     */
    private var lastSettingsRequestTime: Long? = null
    private val minTimeBetweenRequests = 5000L // 5 segundos entre solicitudes automáticas
    /**
     * Whichever runs first sets this flag: the drained descriptor queue or the 3 s fallback in
     * setupCharacteristics. That stops the fallback from firing its own request once the queue has
     * finished.
     */
    private var settingsRequestedAfterConnect = false // Flag para saber si ya se pidieron los settings post-conexión
    
    // Persistencia local para evitar conflictos entre prioridades
    private val lastSentSettings: MutableMap<String, Any?> = mutableMapOf()
    /**
     * lastSentSettings keeps only the latest batch from sendPartialSettings. Per field,
     * syncRetryCount counts mismatching echoes: mismatches 1 to 3 resend the value, and the 4th
     * accepts the device's value. A counter returns to 0 only when a later echo matches.
     */
    private val syncRetryCount = mutableMapOf<String, Int>()
    private val maxSyncRetries = 3
    
    // Conexión GATT, también usada por BleOtaManager
    internal var bluetoothGatt: BluetoothGatt? = null
    
    // Conexión
    private var connectedDevice: BluetoothDevice? = null
    /**
     * Passed with connectedDevice to authManager.startAuthentication once the auth subscription is
     * confirmed.
     */
    private var connectedDeviceName: String? = null
    
    // Servicios y características
    private var realtimeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * The auth characteristic is resolved during service discovery. The others are resolved only
     * in setupCharacteristics, after authentication, so until then every write and read helper
     * finds them null and does nothing. clearCharacteristics nulls all of them.
     */
    private var authCharacteristic: BluetoothGattCharacteristic? = null
    private var infoCharacteristic: BluetoothGattCharacteristic? = null
    private var mapCharacteristic: BluetoothGattCharacteristic? = null
    private var powerCharacteristic: BluetoothGattCharacteristic? = null
    private var brakeCharacteristic: BluetoothGattCharacteristic? = null
    private var extraCharacteristic: BluetoothGattCharacteristic? = null
    private var calibrationCharacteristic: BluetoothGattCharacteristic? = null
    
    // JSON parser
    private val json = Json { 
        // Used only to encode AuthData. Unknown keys are ignored and lenient parsing is allowed.
        ignoreUnknownKeys = true
        isLenient = true
    }
    
    init {
        // Seeds the list with the demo entry, so the UI has something to show before any scan.
        // startScan resets the list the same way.
        addDemoDevice()
    }
    
    // Evita procesar la autenticación exitosa más de una vez
    private var authenticationCompleted = false
    
    // Control de escritura de descriptores - cola secuencial
    private var isWritingDescriptor = false
    /**
     * Descriptor writes are queued and sent one at a time, because the Android GATT client runs
     * one operation at a time. Each onDescriptorWrite pulls the next entry through
     * writeNextDescriptor.
     */
    private val pendingDescriptorWrites = mutableListOf<BluetoothGattDescriptor>()
    
    // Timeout para negociación de MTU - si onMtuChanged no llega en 5s, procedemos igual
    private var mtuTimeoutRunnable: Runnable? = null
    /**
     * Both onMtuChanged and the 5 s MTU timeout may try to start discovery. This flag lets the
     * first one through and makes the second a no-op.
     */
    private var servicesDiscoveryStarted = false
    
    // Escaneo BLE
    private val scanCallback = object : ScanCallback() {
        // Each result with a matching name is upserted by MAC address into _discoveredDevices. A
        // device seen again replaces its old entry, so RSSI stays current and list order does not
        // change.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // On API levels where BLUETOOTH_CONNECT is a runtime permission, reading device.name
            // needs it, so results are skipped entirely without it.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            
            val device = result.device
            // Advertisers that send no name are dropped before the prefix check.
            val deviceName = device.name ?: return
            
            if (!deviceName.startsWith(BleConstants.DEVICE_NAME_PREFIX)) return
            
            val bleDevice = BleDevice(
                device = device,
                name = deviceName,
                address = device.address,
                rssi = result.rssi
            )
            
            val currentList = _discoveredDevices.value.toMutableList()
            val existingIndex = currentList.indexOfFirst { it.address == bleDevice.address }
            // Only the first sighting of an address in this scan counts as new. Later RSSI updates
            // cannot trigger the reconnect logic below again.
            val isNewDevice = existingIndex < 0

            if (existingIndex >= 0) {
                currentList[existingIndex] = bleDevice
            } else {
                currentList.add(bleDevice)
                Log.d(TAG, "Dispositivo descubierto: ${bleDevice.name} (${device.address})")
            }

            // A new list instance is assigned every time, so collectors see each change.
            _discoveredDevices.value = currentList

            // Reconexión automática: solo si es el último dispositivo conectado, no fue manual,
            // y estamos escaneando
            if (isNewDevice && _connectionState.value == ConnectionState.Scanning &&
                bleDevice.name == authManager.getLastConnectedDevice() && !authManager.getWasLastDisconnectionManual()) {
                // The 500 ms delay lets the scan settle, and the posted block checks the state and
                // the manual flag again, since a manual disconnect or a stopped scan in between
                // cancels the attempt. It passes the list snapshot taken for this result, not the
                // latest value.
                Log.d(TAG, "🔄 Último dispositivo detectado: ${bleDevice.name}. Intentando reconexión automática...")
                handler.postDelayed({
                    if (_connectionState.value == ConnectionState.Scanning && !authManager.getWasLastDisconnectionManual()) {
                        authManager.attemptAutoReconnect(currentList)
                    }
                }, 500)
            } else if (isNewDevice && bleDevice.name == authManager.getLastConnectedDevice() && authManager.getWasLastDisconnectionManual()) {
                Log.d(TAG, "📋 Último dispositivo detectado pero NO se reconecta (desconexión manual)")
            }
        }
        
        override fun onScanFailed(errorCode: Int) {
            // Only the state is reset. The pending scanTimeout later calls stopScan, which returns
            // early because the state is no longer Scanning.
            Log.e(TAG, "Error en escaneo BLE: $errorCode")
            _connectionState.value = ConnectionState.Disconnected
        }
    }
    
    // GATT Callback
    private val gattCallback = object : BluetoothGattCallback() {
        // Covers both link directions. On connect it negotiates the MTU and then discovers
        // services. On disconnect it tears down the session and may schedule a scan-and-reconnect
        // cycle.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Conectado a GATT server")
                    // CANCELAR cualquier reconexión automática pendiente ya que tenemos conexión exitosa
                    autoReconnectRunnable?.let { handler.removeCallbacks(it) }
                    disconnectionReconnectRunnable?.let { handler.removeCallbacks(it) }
                    autoReconnectRunnable = null
                    disconnectionReconnectRunnable = null
                    Log.d(TAG, "🚫 Reconexiones automáticas pendientes canceladas tras conexión exitosa")
                    // Cleared here so that the MTU callback or its timeout can start discovery for
                    // this new link.
                    servicesDiscoveryStarted = false
                    
                    // Negociar MTU de 512 bytes ANTES del descubrimiento de servicios
                    Log.d(TAG, "📏 Solicitando MTU de 512 bytes...")
                    // The MTU outcome arrives in onMtuChanged. With 512 granted, each ATT packet
                    // carries 509 bytes of payload, which leaves room for the larger encrypted
                    // JSON settings and auth replies.
                    val mtuResult = gatt.requestMtu(512)
                    Log.d(TAG, "📏 requestMtu() retornó: $mtuResult")
                    
                    // Timeout de seguridad: si onMtuChanged no llega en 5s, procedemos igual
                    mtuTimeoutRunnable?.let { handler.removeCallbacks(it) }
                    // Starts discovery anyway if onMtuChanged has not arrived within 5 s. The
                    // servicesDiscoveryStarted check makes it harmless when the callback already
                    // did so.
                    mtuTimeoutRunnable = Runnable {
                        if (!servicesDiscoveryStarted) {
                            Log.w(TAG, "⏰ Timeout de MTU (5s) - onMtuChanged no llegó, procediendo con discoverServices...")
                            startServiceDiscovery()
                        }
                    }
                    handler.postDelayed(mtuTimeoutRunnable!!, 5000)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A link that drops on its own ends up here. A manual disconnect() usually
                    // returns at the state check below.
                    Log.d(TAG, "Desconectado de GATT server (status: $status)")
                    
                    // Cancelar timeout de MTU si estaba pendiente
                    mtuTimeoutRunnable?.let { handler.removeCallbacks(it) }
                    mtuTimeoutRunnable = null
                    servicesDiscoveryStarted = false
                    
                    // Si ya estamos desconectados (desconexión manual), no procesar
                    if (_connectionState.value == ConnectionState.Disconnected) {
                        Log.d(TAG, "Desconexión ya procesada (manual)")
                        return
                    }
                    
                    // Usar handler para asegurar que el cambio de estado ocurra
                    handler.post {
                        // Desconexión por error - permitir reconexión automática
                        Log.d(TAG, "⚠️ Desconexión por ERROR - se permite reconexión automática")
                        // A drop that reaches this point counts as involuntary, so the scan
                        // callback and authManager may reconnect on their own.
                        authManager.setWasLastDisconnectionManual(false)
                        
                        // Closing releases the platform client. Setting these to null is also what
                        // the reconnect checks below rely on to tell that no other connection is
                        // under way.
                        bluetoothGatt?.close()
                        bluetoothGatt = null
                        connectedDevice = null
                        connectedDeviceName = null
                        
                        clearCharacteristics()
                        authManager.handleDisconnection()
                        
                        _connectionState.value = ConnectionState.Disconnected
                        _currentData.value = PositionData()
                        _receivedDataCount.value = 0
                        
                        showNotification("Conexión perdida", true)
                        
                        // Activar escaneo automático para buscar dispositivos
                        if (!authManager.isAutoReconnectInProgress && connectedDevice == null && bluetoothGatt == null) {
                            // Reserves the single reconnect slot. Timeline: t=0 the drop is
                            // handled, t=3 s a scan starts if nothing else has connected, and t=5
                            // s attemptAutoReconnect picks from whatever the scan found.
                            authManager.isAutoReconnectInProgress = true
                            Log.d(TAG, "🔄 Marcando reconexión automática en progreso para prevenir duplicados")

                            // Cancelar cualquier runnable previo de desconexión
                            disconnectionReconnectRunnable?.let { handler.removeCallbacks(it) }

                            // Runs three seconds later and checks all four conditions again,
                            // because a manual connect or another reconnect path may have started
                            // in the meantime.
                            disconnectionReconnectRunnable = Runnable {
                                // Verificar una vez más antes de ejecutar, por si algo cambió
                                if (authManager.isAutoReconnectInProgress &&
                                    _connectionState.value == ConnectionState.Disconnected &&
                                    connectedDevice == null &&
                                    bluetoothGatt == null) {

                                    Log.d(TAG, "🔄 Intentando reconexión automática después de 3 segundos...")
                                    // startScan refuses unless the state is Disconnected, which
                                    // the condition above has just confirmed.
                                    startScan()

                                    // Dar tiempo adicional para que se complete el escaneo
                                    handler.postDelayed({
                                        // The flag is cleared before the attempt, so the connect()
                                        // that attemptAutoReconnect may trigger is not taken for
                                        // an auto-reconnect already under way.
                                        authManager.resetAutoReconnectFlag() // el flag solo reservaba este intento
                                        authManager.attemptAutoReconnect(_discoveredDevices.value)
                                    }, 2000) // 2 segundos adicionales después de iniciar escaneo
                                } else {
                                    Log.d(TAG, "⏸️ Reconexión automática cancelada - hay actividad de conexión en curso")
                                    authManager.resetAutoReconnectFlag()
                                }
                            }

                            // Three seconds gives the peripheral time to advertise again after the
                            // link drops.
                            handler.postDelayed(disconnectionReconnectRunnable!!, 3000)
                        } else {
                            Log.d(TAG, "⏸️ Reconexión automática omitida - ya hay actividad de conexión en curso")
                        }
                    }
                }
            }
        }
        
        // Only subscribes to the auth characteristic here. The PIN exchange starts when that
        // descriptor write is confirmed in onDescriptorWrite.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.d(TAG, "📋 onServicesDiscovered llamado! status=$status (SUCCESS=0)")
            
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "✅ Servicios descubiertos correctamente")
                
                // Log de todos los servicios descubiertos
                gatt.services.forEach { service ->
                    Log.d(TAG, "  📦 Servicio: ${service.uuid}")
                }
                
                // If the system service exposes no auth characteristic, the else branch calls
                // setupCharacteristics directly, and the session reaches Connected with no PIN
                // exchange.
                val systemService = gatt.getService(BleConstants.SYSTEM_SERVICE_UUID)
                authCharacteristic = systemService?.getCharacteristic(BleConstants.AUTH_CHARACTERISTIC_UUID)
                
                // Intentar suscribirse a notificaciones de autenticación
                if (authCharacteristic != null) {
                    // Enabling notifications takes two steps: a local
                    // setCharacteristicNotification, then writing ENABLE_NOTIFICATION_VALUE to the
                    // characteristic's configuration descriptor on the peripheral.
                    gatt.setCharacteristicNotification(authCharacteristic!!, true)
                    val descriptor = authCharacteristic!!.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    )
                    descriptor?.let {
                        it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        // Written directly, not through pendingDescriptorWrites, since the queue
                        // is empty at this stage. onDescriptorWrite tells this write apart by its
                        // characteristic UUID.
                        gatt.writeDescriptor(it)
                    }
                    Log.d(TAG, "📡 Solicitando suscripción a authCharacteristic (esperando onDescriptorWrite)")
                    // NO llamar onAuthenticationSuccess() aquí - esperar a onDescriptorWrite
                } else {
                    // Fallback si no hay característica de autenticación
                    setupCharacteristics(gatt)
                }
            } else {
                Log.e(TAG, "❌ Error en descubrimiento de servicios: status=$status")
            }
        }
        
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications and reads share one decoder, handleCharacteristicChanged, which picks
            // the handler by UUID.
            handleCharacteristicChanged(characteristic)
        }
        
        // Replies to requestSettingsFromDevice and requestSystemInfo arrive here and go through
        // the same decoding as notifications. A failed read is only logged.
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.d(TAG, "📥 onCharacteristicRead: ${characteristic.uuid}, status=$status, bytes=${characteristic.value?.size ?: 0}")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.value?.let { data ->
                    Log.d(TAG, "📦 Datos recibidos (${data.size} bytes): ${data.take(50).joinToString(" ") { "%02X".format(it) }}...")
                }
                handleCharacteristicChanged(characteristic)
            } else {
                Log.e(TAG, "❌ Error leyendo característica ${characteristic.uuid}: status=$status")
            }
        }
        
        // Only logs. Writes are not queued on completion; sendPartialSettings spaces them with
        // fixed delays instead.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Escritura exitosa en ${characteristic.uuid}")
            } else {
                Log.e(TAG, "Error en escritura: $status")
            }
        }
        
        // Routes by characteristic UUID. The auth subscription starts authentication, and any
        // other descriptor moves the sequential queue forward.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val charUuid = descriptor.characteristic.uuid
            Log.d(TAG, "📝 onDescriptorWrite para $charUuid, status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Si fue la suscripción de autenticación, iniciar autenticación
                if (charUuid == BleConstants.AUTH_CHARACTERISTIC_UUID) {
                    Log.d(TAG, "✅ Suscripción a AUTH confirmada - iniciando autenticación")
                    handler.post {
                        _connectionState.value = ConnectionState.Authenticating
                        authManager.startAuthentication(connectedDevice, connectedDeviceName)
                    }
                } else {
                    // Continuar con el siguiente descriptor en la cola
                    Log.d(TAG, "✅ Descriptor escrito para $charUuid")
                    // Each success pulls the next queued descriptor, so only one descriptor write
                    // is ever outstanding.
                    writeNextDescriptor(gatt)
                }
            } else {
                Log.e(TAG, "❌ Error escribiendo descriptor para $charUuid: status=$status")
                
                // A failed auth subscription ends the session through disconnect(). That marks the
                // disconnection as manual, so no automatic reconnect follows.
                if (charUuid == BleConstants.AUTH_CHARACTERISTIC_UUID) {
                    handler.post {
                        showNotification("Error configurando autenticación", true)
                        disconnect()
                    }
                } else {
                    // Continuar con el siguiente descriptor aunque haya fallado uno
                    Log.w(TAG, "⚠️ Continuando con el siguiente descriptor a pesar del error")
                    // Settings subscriptions are best effort. One failure skips that
                    // characteristic's notifications and the queue goes on.
                    writeNextDescriptor(gatt)
                }
            }
        }
        
        // Cancels the 5 s MTU timeout and starts discovery whether the negotiation succeeded or
        // not, since a failed request leaves the default MTU in place.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(TAG, "📥 onMtuChanged llamado! mtu=$mtu, status=$status")
            mtuTimeoutRunnable?.let { handler.removeCallbacks(it) }
            mtuTimeoutRunnable = null
            
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "✅ MTU negociado: $mtu bytes (payload útil: ${mtu - 3} bytes)")
            } else {
                Log.w(TAG, "⚠️ Error al negociar MTU (status=$status), usando MTU por defecto")
            }
            
            // Proceder con el descubrimiento de servicios después de negociar MTU
            if (!servicesDiscoveryStarted) {
                Log.d(TAG, "🔍 MTU completado - iniciando descubrimiento de servicios con delay...")
                startServiceDiscovery()
            } else {
                Log.d(TAG, "⏭️ discoverServices ya fue llamado (posiblemente por timeout)")
            }
        }
    }
    
    /**
     * Sets the guard before the 300 ms delay, so calls arriving during the delay are ignored. A
     * false return clears the guard so the retry posted 500 ms later passes it. An exception
     * leaves the guard set, and neither the MTU callback nor its timeout will try again.
     */
    private fun startServiceDiscovery() {
        if (servicesDiscoveryStarted) {
            Log.d(TAG, "⏭️ startServiceDiscovery: ya iniciado, ignorando")
            return
        }
        servicesDiscoveryStarted = true
        
        // Pequeño delay antes de llamar a discoverServices
        handler.postDelayed({
            // The connection may have been closed during the delay. In that case the posted block
            // just logs and stops.
            val gatt = bluetoothGatt ?: run {
                Log.e(TAG, "❌ bluetoothGatt es null en startServiceDiscovery!")
                return@postDelayed
            }
            try {
                Log.d(TAG, "🔍 Llamando discoverServices()...")
                val result = gatt.discoverServices()
                Log.d(TAG, "🔍 discoverServices() retornó: $result")
                if (!result) {
                    Log.e(TAG, "❌ discoverServices() retornó false - reintentando en 500ms...")
                    servicesDiscoveryStarted = false
                    handler.postDelayed({ startServiceDiscovery() }, 500)
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error llamando discoverServices: ${e.message}")
            }
        }, 300)
    }
    
    /**
     * Refuses without permissions, with the adapter off, or in any state other than Disconnected.
     * Otherwise it moves to Scanning, resets the list to the demo entry and scans in low-latency
     * mode until SCAN_PERIOD_MS runs out.
     */
    fun startScan() {
        if (!hasBluetoothPermissions()) {
            Log.e(TAG, "No hay permisos de Bluetooth")
            return
        }
        
        if (bluetoothAdapter?.isEnabled != true) {
            Log.w(TAG, "No se puede escanear: Bluetooth apagado")
            return
        }
        
        if (_connectionState.value != ConnectionState.Disconnected) {
            Log.w(TAG, "No se puede escanear: ya conectado o conectando")
            return
        }
        
        Log.d(TAG, "Iniciando escaneo BLE...")
        _connectionState.value = ConnectionState.Scanning
        _discoveredDevices.value = listOf(BleDevice.createDemoDevice())
        
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        
        // No scan filters are passed, so every advertiser is reported, and onScanResult applies
        // the name-prefix filter itself.
        bluetoothLeScanner?.startScan(null, settings, scanCallback)
        
        // Timeout de escaneo
        scanTimeout = Runnable {
            stopScan()
        }
        // scanTimeout is replaced on each call. stopScan removes it when the scan ends early.
        handler.postDelayed(scanTimeout!!, BleConstants.SCAN_PERIOD_MS)
    }
    
    fun stopScan() {
        // A no-op unless the state is Scanning. That lets connect() and disconnect() call it
        // whatever the state is.
        if (_connectionState.value != ConnectionState.Scanning) return
        
        Log.d(TAG, "Deteniendo escaneo BLE")
        
        // The scanner is only told to stop while the adapter is on. The state goes back to
        // Disconnected either way.
        if (bluetoothAdapter?.isEnabled == true) {
            bluetoothLeScanner?.stopScan(scanCallback)
        }
        _connectionState.value = ConnectionState.Disconnected
        
        scanTimeout?.let { handler.removeCallbacks(it) }
    }
    
    /**
     * Runs once right away, then every AUTO_SCAN_INTERVAL. Both branches reschedule, so the loop
     * keeps running while connected and only stopPeriodicScan ends it.
     */
    fun startPeriodicScan() {
        stopPeriodicScan()
        
        Log.d(TAG, "🔄 Iniciando escaneo periódico (cada ${AUTO_SCAN_INTERVAL/1000}s)")
        
        autoScanRunnable = object : Runnable {
            override fun run() {
                if (_connectionState.value == ConnectionState.Disconnected) {
                    Log.d(TAG, "🔍 Escaneo periódico - buscando dispositivos...")
                    // startScan does its own checks, so a tick while the adapter is off or
                    // permissions are missing just logs.
                    startScan()
                    handler.postDelayed(this, AUTO_SCAN_INTERVAL)
                } else {
                    Log.d(TAG, "⏹️ Escaneo periódico pausado - conectado o conectando")
                    handler.postDelayed(this, AUTO_SCAN_INTERVAL)
                }
            }
        }
        autoScanRunnable!!.run()
    }
    
    fun stopPeriodicScan() {
        // Calling again with no loop active does nothing.
        autoScanRunnable?.let {
            handler.removeCallbacks(it)
            autoScanRunnable = null
            Log.d(TAG, "⏹️ Escaneo periódico cancelado")
        }
    }
    
    /**
     * The demo device connects right away. A real device first has its scan stopped, any stale
     * Connecting state cleared, pending auto-reconnects cancelled (for manual connects only) and
     * its name checked by the server, before proceedWithConnection opens GATT.
     */
    fun connect(device: BleDevice) {
        if (!hasBluetoothPermissions()) {
            showNotification("Permisos de Bluetooth requeridos", true)
            return
        }
        // Reset before the demo branch too, so a demo session also starts with no calibration
        // message.
        _calibrationStatus.value = null
        
        if (device.isDemo) {
            connectDemoDevice()
            return
        }
        
        stopScan()
        
        // A stale Connecting state, for example one whose validation or GATT setup never finished,
        // is torn down and replaced. Authenticating and Connected reject the call.
        if (_connectionState.value != ConnectionState.Disconnected) {
            if (_connectionState.value == ConnectionState.Connecting) {
                Log.w(TAG, "⚠️ Estado 'Connecting' detectado - reseteando para permitir nuevo intento")
                bluetoothGatt?.close()
                bluetoothGatt = null
                _connectionState.value = ConnectionState.Disconnected
            } else {
                Log.w(TAG, "Ya hay una conexión en progreso (estado: ${_connectionState.value})")
                return
            }
        }
        
        // Si NO es auto-reconexión en curso, es una conexión manual
        if (!authManager.isAutoReconnectInProgress) {
            // RESETEAR bandera de desconexión manual ya que es una conexión manual
            Log.d(TAG, "🛑 Conexión manual detectada - reseteando flag de desconexión manual")
            // A user-started connect clears the manual-disconnect flag, so a later unexpected drop
            // of this session may reconnect automatically.
            authManager.setWasLastDisconnectionManual(false)

            // CANCELAR reconexiones automáticas pendientes
            autoReconnectRunnable?.let { handler.removeCallbacks(it) }
            disconnectionReconnectRunnable?.let { handler.removeCallbacks(it) }
            autoReconnectRunnable = null
            disconnectionReconnectRunnable = null
            Log.d(TAG, "🚫 Reconexiones automáticas pendientes canceladas al iniciar nueva conexión manual")
        } else {
            Log.d(TAG, "✅ Permitiendo que auto-reconexión en progreso continúe")
        }
        
        // Validar dispositivo con API antes de conectar
        if (device.name.startsWith(BleConstants.DEVICE_NAME_PREFIX)) {
            // Devices carrying the prefix must pass the server check before any GATT traffic. The
            // state is set to Connecting first, so a second connect() during validation resets it
            // as stale.
            Log.d(TAG, "🔍 Validando dispositivo con API antes de conectar...")
            _connectionState.value = ConnectionState.Connecting
            
            // Timeout de seguridad: si la API no responde en 10 segundos, resetear estado
            var timedOut = false
            // Fires only if validation is still pending after 10 s. It sets timedOut, so the late
            // server answer is dropped.
            val validationTimeout = Runnable {
                if (_connectionState.value == ConnectionState.Connecting) {
                    timedOut = true
                    Log.w(TAG, "⏰ Timeout de validación API (10s) - reseteando estado")
                    _connectionState.value = ConnectionState.Disconnected
                    showNotification("Timeout validando dispositivo", true)
                }
            }
            handler.postDelayed(validationTimeout, 10000) // 10 segundos timeout
            
            // The answer is moved to the main thread. Example: timeout at 10 s and answer at 12 s,
            // so timedOut is true and the answer is ignored. An answer at 4 s removes the timeout
            // and either connects or shows the validation error.
            authManager.validateDeviceWithServer(device.name) { isValid ->
                handler.post {
                    // Cancelar timeout ya que la API respondió; tras el timeout la respuesta se ignora
                    handler.removeCallbacks(validationTimeout)
                    if (timedOut) return@post
                    
                    if (isValid) {
                        Log.d(TAG, "✅ Dispositivo validado - procediendo con conexión")
                        proceedWithConnection(device)
                    } else {
                        Log.e(TAG, "❌ Dispositivo no válido - conexión cancelada")
                        _connectionState.value = ConnectionState.Disconnected
                        val errorMessage = context.getString(R.string.device_validation_error)
                        showNotification(errorMessage, true)
                    }
                }
            }
        } else {
            // Dispositivo no empieza con WELSARIO-C, proceder directamente
            proceedWithConnection(device)
        }
    }
    
    /**
     * Checks the demo flag again, clears characteristics from any earlier session and records the
     * target, so the GATT callbacks can pass it to authentication.
     */
    private fun proceedWithConnection(device: BleDevice) {
        Log.d(TAG, "Conectando a ${device.name}...")
        
        if (device.isDemo) {
            connectDemoDevice()
            return
        }
        
        // CRÍTICO: Limpiar características de conexión anterior ANTES de conectar
        // Esto evita que characteristics viejas (con gatt muerto) interfieran
        clearCharacteristics()
        Log.d(TAG, "🧹 Características limpiadas antes de nueva conexión")
        
        _connectionState.value = ConnectionState.Connecting
        
        connectedDevice = device.device
        connectedDeviceName = device.name
        
        bluetoothGatt?.close()
        // autoConnect=false asks for a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport on dual-mode devices. Results come back through gattCallback.
        bluetoothGatt = device.device?.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }
    
    /**
     * Ends the session and marks it manual, so neither the GATT callback nor the scan callback
     * will reconnect. The MTU timeout is cancelled before the demo check, so it is cleared in both
     * modes.
     */
    fun disconnect() {
        Log.d(TAG, "Desconectando...")
        stopScan()

        // Marcar esta desconexión como manual - NO reconectar automáticamente
        authManager.setWasLastDisconnectionManual(true)
        Log.d(TAG, "🚫 Desconexión manual - NO se reconectará automáticamente")

        // Cancelar timeout de MTU si estaba pendiente
        mtuTimeoutRunnable?.let { handler.removeCallbacks(it) }
        mtuTimeoutRunnable = null
        servicesDiscoveryStarted = false
        
        if (_isDemoMode.value) {
            disconnectDemoDevice()
            return
        }
        
        // disconnect() comes before close(), and close() releases the client. The Disconnected
        // state set below is what makes a late STATE_DISCONNECTED callback return early.
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        connectedDevice = null
        connectedDeviceName = null
        
        clearCharacteristics()
        authManager.handleDisconnection()

        _connectionState.value = ConnectionState.Disconnected
        _currentData.value = PositionData()
        _receivedDataCount.value = 0

        showNotification("Desconectado", false)
    }
    
    /**
     * Returns false when the auth characteristic is missing or the PIN length is wrong. Otherwise
     * it sends encrypted JSON holding the PIN and, when readable, ANDROID_ID. The return value
     * only says whether the write was started, and the verdict arrives later as a notification
     * handled by handleAuthResponse.
     */
    fun authenticate(pin: String): Boolean {
        val authCharacteristic = this.authCharacteristic ?: return false
        if (pin.length != BleConstants.PIN_LENGTH) return false
        
        // Obtener device_id (ANDROID_ID) para autenticación
        var deviceId: String? = null
        try {
            // Any failure or empty value leaves deviceId null, and the request goes out with the
            // PIN alone.
            val androidId = Settings.Secure.getString(context.contentResolver, "android_id")
            if (androidId != null && androidId.isNotEmpty()) {
                Log.d(TAG, "🔐 Incluyendo device_id: ${androidId}")
                deviceId = androidId
            } else {
                Log.w(TAG, "⚠️ No se pudo obtener ANDROID_ID, device_id no se enviará")
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Error al obtener device_id: ${e.message}")
        }
        
        try {
            // Crear objeto AuthData con pin y device_id opcional
            val authData = AuthData(pin, deviceId)
            val jsonString = json.encodeToString(AuthData.serializer(), authData)
            val data = jsonString.toByteArray(Charsets.UTF_8)
            val encryptedData = BleConstants.encrypt(data)
            
            Log.d(TAG, "📤 Enviando autenticación JSON")
            
            authCharacteristic.value = encryptedData
            // A null connection makes this return false, and nothing is written.
            return bluetoothGatt?.writeCharacteristic(authCharacteristic) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Error al serializar datos de autenticación: ${e.message}")
            return false
        }
    }
    
    /**
     * Solicita al dispositivo el estado de autenticación actual
     */
    fun sendAuthStatusRequest(): Boolean {
        // Sends a fixed encrypted JSON query. The device's reply carries type auth_status and is
        // routed to authManager.onAuthStatusResponse in handleAuthResponse.
        val authCharacteristic = this.authCharacteristic ?: return false
        val gatt = this.bluetoothGatt ?: return false

        try {
            val jsonString = """{"type":"auth_status"}"""
            val data = jsonString.toByteArray(Charsets.UTF_8)
            val encryptedData = BleConstants.encrypt(data)

            Log.d(TAG, "📤 Enviando solicitud de estado de autenticación: $jsonString")

            authCharacteristic.value = encryptedData
            return gatt.writeCharacteristic(authCharacteristic)
        } catch (e: Exception) {
            Log.e(TAG, "Error al enviar solicitud de estado de autenticación: ${e.message}")
            return false
        }
    }
    
    /**
     * Runs setupCharacteristics once per connection. clearCharacteristics resets the
     * authenticationCompleted guard, so a new session can authenticate again while duplicate
     * success reports are ignored.
     */
    internal fun onAuthenticationSuccess() {
        // Evitar procesamiento duplicado
        if (authenticationCompleted) {
            Log.d(TAG, "⏭️ Autenticación ya fue procesada, ignorando llamada duplicada")
            return
        }
        authenticationCompleted = true
        
        Log.d(TAG, "Autenticación exitosa")
        // Resetear flag de reconexión automática ya que el login fue exitoso
        authManager.resetAutoReconnectFlag()
        
        // Configurar otras características después de autenticar
        bluetoothGatt?.let { gatt ->
            setupCharacteristics(gatt)
        }
    }
    
    /**
     * Enqueues the notification descriptors in a fixed order (realtime, map, power, brake, extra,
     * calibration) and starts writing them. Connected is published right away, while subscriptions
     * are still running. When the queue drains, settings are requested at +500 ms and system info
     * at +2500 ms.
     */
    private fun setupCharacteristics(gatt: BluetoothGatt) {
        Log.d(TAG, "Configurando características...")
        
        // Limpiar cola de descriptores pendientes
        pendingDescriptorWrites.clear()
        isWritingDescriptor = false
        // Reset so the 3 s fallback scheduled at the end of this method is armed for this session.
        settingsRequestedAfterConnect = false
        val clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        
        // Encolar descriptor de realtime (se escribirá secuencialmente por onDescriptorWrite)
        val statsService = gatt.getService(BleConstants.STATS_SERVICE_UUID)
        // Characteristics that are absent stay null and add nothing to the queue.
        realtimeCharacteristic = statsService?.getCharacteristic(BleConstants.REALTIME_CHARACTERISTIC_UUID)
        realtimeCharacteristic?.let { char ->
            gatt.setCharacteristicNotification(char, true)
            val descriptor = char.getDescriptor(clientConfigUuid)
            descriptor?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                pendingDescriptorWrites.add(it)
            }
        }
        
        // Obtener servicios adicionales
        val systemService = gatt.getService(BleConstants.SYSTEM_SERVICE_UUID)
        // Info is only resolved for reads. It gets no notification subscription, so system info
        // arrives only through requestSystemInfo.
        infoCharacteristic = systemService?.getCharacteristic(BleConstants.INFO_CHARACTERISTIC_UUID)
        
        val settingsService = gatt.getService(BleConstants.SETTINGS_SERVICE_UUID)
        if (settingsService == null) {
            Log.e(TAG, "❌ SETTINGS SERVICE NO ENCONTRADO! UUID: ${BleConstants.SETTINGS_SERVICE_UUID}")
        } else {
            Log.d(TAG, "✅ Settings Service encontrado con ${settingsService.characteristics.size} características")
            settingsService.characteristics.forEach { char ->
                Log.d(TAG, "  - Característica: ${char.uuid}")
            }
        }
        mapCharacteristic = settingsService?.getCharacteristic(BleConstants.MAP_CHARACTERISTIC_UUID)
        powerCharacteristic = settingsService?.getCharacteristic(BleConstants.POWER_CHARACTERISTIC_UUID)
        brakeCharacteristic = settingsService?.getCharacteristic(BleConstants.BRAKE_CHARACTERISTIC_UUID)
        extraCharacteristic = settingsService?.getCharacteristic(BleConstants.EXTRA_CHARACTERISTIC_UUID)
        calibrationCharacteristic = settingsService?.getCharacteristic(BleConstants.CALIBRATION_CHARACTERISTIC_UUID)
        
        Log.d(TAG, "📋 Características de Settings descubiertas:")
        Log.d(TAG, "  - MAP: ${mapCharacteristic != null}")
        Log.d(TAG, "  - POWER: ${powerCharacteristic != null}")
        Log.d(TAG, "  - BRAKE: ${brakeCharacteristic != null}")
        Log.d(TAG, "  - EXTRA: ${extraCharacteristic != null}")
        Log.d(TAG, "  - CALIBRATION: ${calibrationCharacteristic != null}")
        
        // Configurar notificaciones para settings (todas se encolan para escritura secuencial)
        val settingsChars = listOf(mapCharacteristic, powerCharacteristic, brakeCharacteristic, 
                                    extraCharacteristic, calibrationCharacteristic)
        // The null entries in the list are skipped. Example: with extra missing, four settings
        // descriptors are queued, which makes five with realtime.
        for (char in settingsChars) {
            char?.let { c ->
                gatt.setCharacteristicNotification(c, true)
                c.getDescriptor(clientConfigUuid)?.let { desc ->
                    desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    pendingDescriptorWrites.add(desc)
                }
            }
        }
        
        Log.d(TAG, "📋 ${pendingDescriptorWrites.size} descriptores encolados para escritura secuencial")
        
        // Iniciar escritura secuencial de descriptores - los settings se solicitan
        // después de que todos los descriptores se escriban (desde writeNextDescriptor)
        writeNextDescriptor(gatt)
        
        // Actualizar estado
        handler.post {
            // Published before the descriptor queue finishes, so the UI may show Connected before
            // settings have arrived.
            _connectionState.value = ConnectionState.Connected
            showNotification("Conectado exitosamente", false)
        }
        
        // FALLBACK: Si después de 3 segundos no se dispararon los callbacks de descriptores,
        // solicitar settings y systemInfo de todos modos para evitar que la app se quede sin datos
        handler.postDelayed({
            // If the queue stalls because a descriptor callback never comes,
            // settingsRequestedAfterConnect is still false after 3 s. Settings are then forced at
            // 3 s and system info at 5 s.
            if (!settingsRequestedAfterConnect) {
                Log.w(TAG, "⚠️ FALLBACK: Callbacks de descriptores no recibidos - solicitando settings de todos modos")
                settingsRequestedAfterConnect = true
                requestSettingsFromDevice(force = true)
                handler.postDelayed({ requestSystemInfo() }, 2000)
            }
        }, 3000)
    }
    
    /**
     * Takes the queue from the front. An empty queue marks the end of setup and schedules the
     * initial settings read (+500 ms) and system info read (+2500 ms), spaced so the reads do not
     * compete.
     */
    private fun writeNextDescriptor(gatt: BluetoothGatt) {
        if (pendingDescriptorWrites.isEmpty()) {
            Log.d(TAG, "✅ Todos los descriptores escritos exitosamente")
            isWritingDescriptor = false
            settingsRequestedAfterConnect = true
            
            // SOLO ahora solicitar los settings y información del sistema iniciales
            Log.d(TAG, "📋 Cola de descriptores completa - solicitando settings...")
            handler.postDelayed({
                requestSettingsFromDevice(force = true)
            }, 500)
            // Solicitar información del sistema después de un poco más de delay
            // para no saturar la conexión BLE
            handler.postDelayed({
                requestSystemInfo()
            }, 2500)
            return
        }
        
        val descriptor = pendingDescriptorWrites.removeAt(0)
        isWritingDescriptor = true
        val charUuid = descriptor.characteristic.uuid
        Log.d(TAG, "📝 Escribiendo descriptor para $charUuid (quedan ${pendingDescriptorWrites.size})")
        // The next step is driven by onDescriptorWrite. If no callback arrives for this write, the
        // chain stops here, and the fallback in setupCharacteristics still requests the settings.
        gatt.writeDescriptor(descriptor)
    }
    
    /**
     * Every payload except INFO is decrypted first. The UUID then picks the parser, and a UUID not
     * listed is ignored.
     */
    private fun handleCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        var data = characteristic.value
        
        // INFO llega como JSON plano, sin cifrado
        // Todas las demás características llegan cifradas
        if (characteristic.uuid != BleConstants.INFO_CHARACTERISTIC_UUID) {
            data = BleConstants.decrypt(data)
        }
        
        when (characteristic.uuid) {
            BleConstants.REALTIME_CHARACTERISTIC_UUID -> handleRealtimeData(data)
            BleConstants.MAP_CHARACTERISTIC_UUID -> {
                Log.d(TAG, "📥 Característica MAP recibida")
                handleSettingsData(data)
            }
            BleConstants.POWER_CHARACTERISTIC_UUID -> {
                Log.d(TAG, "📥 Característica POWER recibida")
                handleSettingsData(data)
            }
            BleConstants.BRAKE_CHARACTERISTIC_UUID -> {
                Log.d(TAG, "📥 Característica BRAKE recibida")
                handleSettingsData(data)
            }
            BleConstants.EXTRA_CHARACTERISTIC_UUID -> {
                Log.d(TAG, "📥 Característica EXTRA recibida (POT3)")
                handleSettingsData(data)
            }
            BleConstants.CALIBRATION_CHARACTERISTIC_UUID -> handleCalibrationResponse(data)
            BleConstants.AUTH_CHARACTERISTIC_UUID -> handleAuthResponse(data)
            BleConstants.INFO_CHARACTERISTIC_UUID -> handleSystemInfo(data)
        }
    }
    
    /**
     * Parses the JSON into a Map with Gson. Missing keys get defaults, and any value that is not a
     * string counts as missing. Example: {"version":"2"} gives name "", id "", version "2",
     * otaResult "NOT_STARTED" and lastUpdate "N/A".
     */
    private fun handleSystemInfo(data: ByteArray) {
        try {
            val jsonString = String(data, Charsets.UTF_8).trim()
            Log.d(TAG, "📋 Sistema info recibida: $jsonString")
            
            val gson = Gson()
            val jsonMap = gson.fromJson(jsonString, Map::class.java) as? Map<String, Any>
            
            if (jsonMap != null) {
                val name = jsonMap["name"] as? String ?: ""
                val devId = jsonMap["id"] as? String ?: ""
                val version = jsonMap["version"] as? String ?: "Desconocida"
                val date = jsonMap["date"] as? String ?: "Desconocida"
                val otaResult = jsonMap["ota_result"] as? String ?: "NOT_STARTED"
                val lastUpdate = jsonMap["last_update"] as? String ?: "N/A"
                
                handler.post {
                    _systemInfo.value = SystemInfo(name, devId, version, date, otaResult, lastUpdate)
                    Log.d(TAG, "✅ Sistema info actualizada: name=$name, devId=$devId, v$version ($date)")
                }
            } else {
                Log.e(TAG, "❌ Error parseando sistema info JSON")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error procesando sistema info: ${e.message}")
        }
    }
    
    /**
     * A realtime frame is binary. A frame that PositionDataStruct cannot decode is dropped. Unlike
     * settings, frames skip the auth and quiet-period checks.
     */
    private fun handleRealtimeData(data: ByteArray) {
        // SIEMPRE procesar datos realtime; solo los settings son modificables por el usuario
        // y pueden tener conflictos
        val positionData = PositionDataStruct.fromBytes(data) ?: return
        handler.post {
            _currentData.value = positionData.toPositionData()
            _receivedDataCount.value++
        }
    }
    
    /**
     * Applies the checks in order: not authenticated, a write in flight (passed to confirmation),
     * then the quiet period. Only after that are the keys present merged into the current
     * settings.
     */
    private fun handleSettingsData(data: ByteArray) {
        try {
            val jsonString = String(data, Charsets.UTF_8)
            Log.d(TAG, "📥 Settings JSON recibido: $jsonString")
            
            // Solo procesar si realmente estamos autenticados
            if (!authManager.isAuthenticated.value) {
                Log.w(TAG, "⚠️ Settings recibidos pero NO autenticado - ignorando")
                return
            }
            
            // Si estamos en el periodo de espera de confirmación, procesar confirmación
            if (ignoreIncomingSettings) {
                // While a write is awaiting its echo, the echo goes to processSettingsConfirmation
                // and is never merged here.
                Log.d(TAG, "⏸️ Settings recibidos ignorados - editando actualmente")
                if (waitingForConfirmation) {
                    handler.post { processSettingsConfirmation(jsonString) }
                }
                return
            }
            
            // Quiet period: solo procesar si el usuario NO ha interactuado recientemente
            val currentTime = System.currentTimeMillis()
            if (lastUserInteractionTime != null && 
                currentTime - lastUserInteractionTime!! < quietPeriod) {
                Log.d(TAG, "⏸️ Settings ignorados - usuario editando recientemente (${currentTime - lastUserInteractionTime!!}ms < ${quietPeriod}ms)")
                return
            }
            
            // Parsear JSON parcialmente usando Gson
            var jsonMap: Map<String, Any?>? = null
            try {
                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                jsonMap = gson.fromJson(jsonString, Map::class.java) as? Map<String, Any?>
            } catch (e: Exception) {
                Log.e(TAG, "Error parseando JSON a Map: ${e.message}")
            }
            
            if (jsonMap == null) return
            Log.d(TAG, "📋 Campos recibidos: ${jsonMap.keys}")
            
            // Actualizar solo los campos presentes
            handler.post {
                val current = _currentSettings.value
                var pBase = current.pBase
                var pMarg = current.pMarg
                var pMax = current.pMax
                var cBase = current.cBase
                var cMarg = current.cMarg
                var desp = current.desp
                var dzLow = current.dzLow
                var dzHi = current.dzHi
                var sens = current.sens
                var acAnt = current.acAnt
                var tcAct = current.tcAct
                var tcTim = current.tcTim
                var tcPrc = current.tcPrc
                var tcFrq = current.tcFrq
                var brTip = current.brTip
                var brPrc = current.brPrc
                var brRct = current.brRct
                var brAnt = current.brAnt
                var p3Var = current.p3Var
                var p3Min = current.p3Min
                var p3Max = current.p3Max
                
                // Keys not in the JSON keep their current values. Example:
                // {"pBase":40.0,"acAnt":true} sets pBase=40 and acAnt=1 and leaves every other
                // field as it was.
                jsonMap.forEach { (key, value) ->
                    when (key) {
                        "pBase" -> (value as? Number)?.let { pBase = it.toInt() }
                        "pMarg" -> (value as? Number)?.let { pMarg = it.toInt() }
                        "pMax" -> (value as? Number)?.let { pMax = it.toInt() }
                        "cBase" -> (value as? Number)?.let { cBase = it.toInt() }
                        "cMarg" -> (value as? Number)?.let { cMarg = it.toInt() }
                        "desp" -> (value as? Number)?.let { desp = it.toInt() }
                        "dzLow" -> (value as? Number)?.let { dzLow = it.toInt() }
                        "dzHi" -> (value as? Number)?.let { dzHi = it.toInt() }
                        "sens" -> (value as? Number)?.let { sens = it.toInt() }
                        "acAnt" -> (value as? Boolean)?.let { acAnt = if (it) 1 else 0 } ?: (value as? Number)?.let { acAnt = it.toInt() }
                        "tcAct" -> (value as? Number)?.let { tcAct = it.toInt() }
                        "tcTim" -> (value as? Number)?.let { tcTim = it.toInt() }
                        "tcPrc" -> (value as? Number)?.let { tcPrc = it.toInt() }
                        "tcFrq" -> (value as? Number)?.let { tcFrq = it.toInt() }
                        "brTip" -> (value as? Number)?.let { brTip = it.toInt() }
                        "brPrc" -> (value as? Number)?.let { brPrc = it.toInt() }
                        "brRct" -> (value as? Number)?.let { brRct = it.toInt() }
                        "brAnt" -> (value as? Boolean)?.let { brAnt = if (it) 1 else 0 } ?: (value as? Number)?.let { brAnt = it.toInt() }
                        "p3Var" -> {
                            (value as? String)?.let { p3Var = it }
                            // p3Var is taken only when the value is a string. The log shows the
                            // received value next to the kept one, so a rejected type is visible.
                            Log.d(TAG, "🎚️ POT3: p3Var recibido='$value' -> asignando='$p3Var' (anterior='${current.p3Var}')")
                        }
                        "p3Min" -> (value as? Number)?.let { p3Min = it.toInt() }
                        "p3Max" -> (value as? Number)?.let { p3Max = it.toInt() }
                    }
                }
                
                // _version is stamped with the current time, so every merge makes a new value and
                // is emitted even when all fields are unchanged.
                val updatedSettings = current.copy(
                    _version = System.currentTimeMillis(),
                    pBase = pBase,
                    pMarg = pMarg,
                    pMax = pMax,
                    cBase = cBase,
                    cMarg = cMarg,
                    desp = desp,
                    dzLow = dzLow,
                    dzHi = dzHi,
                    sens = sens,
                    acAnt = acAnt,
                    tcAct = tcAct,
                    tcTim = tcTim,
                    tcPrc = tcPrc,
                    tcFrq = tcFrq,
                    brTip = brTip,
                    brPrc = brPrc,
                    brRct = brRct,
                    brAnt = brAnt,
                    p3Var = p3Var,
                    p3Min = p3Min,
                    p3Max = p3Max
                )
                
                _currentSettings.value = updatedSettings
                Log.d(TAG, "Settings actualizados desde dispositivo (p3Var=${updatedSettings.p3Var}, version=${updatedSettings._version})")
                
                // Si recibimos una confirmación (JSON completo) después de enviar cambios
                if (waitingForConfirmation) {
                    // Closes any confirmation still pending once a merge from the device goes
                    // through.
                    waitingForConfirmation = false
                    showNotification("Ajustes sincronizados", false)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parseando settings JSON: ${e.message}")
        }
    }
    
    /**
     * Compares only the fields the echo actually contains against the batch last sent. A critical
     * field that differs is resent after 1 s, up to three times, and is then replaced by the
     * device's value. When nothing differs, both flow-control flags are cleared.
     */
    private fun processSettingsConfirmation(jsonString: String) {
        try {
            // Parsear el JSON recibido
            val receivedSettings = SettingsData.fromJson(jsonString) ?: return
            
            // toMap on the parsed object would also report default values for keys the echo never
            // sent. Filtering by the raw JSON keys keeps only what the device actually echoed.
            val receivedMap = receivedSettings.toMap().filterKeys(JSONObject(jsonString)::has) // solo los campos del eco
            var allValuesMatch = true
            // Only these fields are checked and resent. A mismatch in any other field is never
            // detected.
            val criticalFields = listOf("pBase", "pMarg", "cBase", "cMarg", "brPrc", "p3Var", "p3Min", "p3Max")
            
            criticalFields.forEach { field ->
                val sentValue = lastSentSettings[field]
                val receivedValue = receivedMap[field]
                
                // A field that was not sent, or not echoed, is skipped, so an echo with no
                // critical fields counts as a full match.
                if (sentValue != null && receivedValue != null && sentValue != receivedValue) {
                    // Incrementar contador de reintentos
                    val retryCount = (syncRetryCount[field] ?: 0) + 1
                    syncRetryCount[field] = retryCount
                    
                    Log.w(TAG, "⚠️ VALOR DIFERENTE PARA $field: enviado=$sentValue ≠ recibido=$receivedValue - Intento $retryCount/$maxSyncRetries")
                    allValuesMatch = false
                    
                    if (syncRetryCount[field]!! > maxSyncRetries) {
                        // Superado el máximo de reintentos: no se vuelve a reenviar
                        Log.w(TAG, "🔄 SUPERADO MÁXIMO DE REINTENTOS - ACEPTANDO VALOR DEL DISPOSITIVO: $receivedValue")
                        // The accepted value is merged through the settings map, round-tripping
                        // SettingsData on the main thread.
                        handler.post { _currentSettings.value = SettingsData.fromMap(_currentSettings.value.toMap() + (field to receivedValue)) }
                    } else {
                        Log.d(TAG, "🔁 Reenviando ajuste $field con valor $sentValue")
                        handler.postDelayed({
                            // The resend goes through sendPartialSettings, which replaces
                            // lastSentSettings with this single field, sets both flags again and
                            // posts new timeouts.
                            sendPartialSettings(mapOf(field to sentValue))
                        }, 1000)
                    }
                } else if (sentValue == receivedValue) {
                    // Valor coincide - resetear contador de reintentos para este campo
                    syncRetryCount[field] = 0
                }
            }
            
            if (allValuesMatch) {
                handler.post {
                    waitingForConfirmation = false
                    ignoreIncomingSettings = false
                    showNotification("Ajustes sincronizados", false)
                    Log.d(TAG, "✅ Confirmación exitosa - todos los valores coinciden")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando confirmación: ${e.message}")
        }
    }
    
    private fun handleCalibrationResponse(data: ByteArray) {
        // A payload that CalibrationResponse cannot decode is dropped without any notification.
        val response = CalibrationResponse.fromBytes(data) ?: return
        
        handler.post {
            if (response.success) {
                // Any command other than CALIBRATION_CMD_REST gets the max-position message.
                val message = if (response.command.toInt() == BleConstants.CALIBRATION_CMD_REST) {
                    "Posición de reposo calibrada"
                } else {
                    "Posición de aceleración calibrada"
                }
                _calibrationStatus.value = message
                showNotification(message, false)
            } else {
                _calibrationStatus.value = "Error en calibración"
                showNotification("Error en calibración", true)
            }
        }
    }
    
    /**
     * Accepts several reply shapes: authenticated (a status query when type is auth_status),
     * error, and auth true/false. Any other parsed JSON counts as failure. A payload that fails to
     * parse falls back to substring checks.
     */
    private fun handleAuthResponse(data: ByteArray) {
        try {
            val jsonString = String(data, Charsets.UTF_8)
            Log.d(TAG, "🔐 Respuesta de autenticación recibida: $jsonString")
            
            val jsonObject = JSONObject(jsonString)
            
            // Verificar si es una respuesta de autenticación válida
            if (jsonObject.has("authenticated")) {
                val authenticated = jsonObject.getBoolean("authenticated")
                val responseType = jsonObject.optString("type", "")
                
                // A tagged status reply goes to onAuthStatusResponse whether it is true or false.
                // Untagged true means the device already trusts this phone.
                if (responseType == "auth_status") {
                    // Es una respuesta a una solicitud de estado de autenticación
                    Log.d(TAG, "🔍 Respuesta de auth_status: authenticated=$authenticated")
                    authManager.onAuthStatusResponse(authenticated)
                } else if (authenticated) {
                    Log.d(TAG, "✅ Dispositivo ya autenticado (respuesta de estado)")
                    authManager.onAuthenticationSuccess()
                } else {
                    Log.d(TAG, "🔑 Dispositivo requiere autenticación")
                    // Notificar que NO está autenticado para evitar timeout
                    authManager.onAuthStatusResponse(false)
                }
            } else if (jsonObject.has("error")) {
                val error = jsonObject.getString("error")
                Log.e(TAG, "❌ Error de autenticación: $error")
                authManager.onAuthenticationFailure()
            } else if (jsonObject.has("auth")) {
                // Formato {"auth":true/false}
                val success = jsonObject.getBoolean("auth")
                if (success) {
                    Log.d(TAG, "✅ Autenticación exitosa")
                    authManager.onAuthenticationSuccess()
                } else {
                    Log.e(TAG, "❌ Autenticación fallida (auth=false)")
                    authManager.onAuthenticationFailure()
                }
            } else {
                // Formato desconocido: se trata como fallo
                Log.w(TAG, "⚠️ Formato de respuesta desconocido: $jsonString")
                authManager.onAuthenticationFailure()
            }
        } catch (e: Exception) {
            // La respuesta puede llegar truncada: buscar indicadores en el JSON parcial
            val partialString = String(data, Charsets.UTF_8)
            Log.e(TAG, "❌ Error al parsear respuesta de autenticación: ${e.message}")
            
            // Análisis blando: buscar indicadores de éxito/fallo en el JSON parcial
            when {
                partialString.contains("\"auth\":true") || partialString.contains("\"auth\": true") -> {
                    Log.d(TAG, "✅ Autenticación exitosa (JSON truncado pero auth:true encontrado)")
                    authManager.onAuthenticationSuccess()
                }
                partialString.contains("\"auth\":false") || partialString.contains("\"auth\": false") -> {
                    Log.e(TAG, "❌ Autenticación fallida (JSON truncado pero auth:false encontrado)")
                    authManager.onAuthenticationFailure()
                }
                partialString.contains("\"error\"") -> {
                    Log.e(TAG, "❌ Autenticación fallida (JSON truncado pero error encontrado)")
                    authManager.onAuthenticationFailure()
                }
                partialString.contains("\"authenticated\":true") -> {
                    Log.d(TAG, "✅ Ya autenticado (JSON truncado pero authenticated:true encontrado)")
                    authManager.onAuthenticationSuccess()
                }
                // Last of the checks: a first byte of 0x01 means success.
                data.isNotEmpty() && data[0].toInt() == 0x01 -> {
                    Log.d(TAG, "✅ Autenticación exitosa (formato legacy byte)")
                    authManager.onAuthenticationSuccess()
                }
                else -> {
                    Log.e(TAG, "❌ No se pudo determinar resultado de autenticación")
                    authManager.onAuthenticationFailure()
                }
            }
        }
    }
    
    /**
     * Demo mode replaces the whole settings object. Otherwise every field goes out as a partial
     * update, which touches every characteristic group whose keys appear in toMap.
     */
    fun sendSettings(settings: SettingsData) {
        if (_isDemoMode.value) {
            demoManager.updateSettings(settings)
            _currentSettings.value = settings
            showNotification("Ajustes sincronizados (DEMO)", false)
            return
        }
        
        sendPartialSettings(settings.toMap())
    }

    /**
     * Checks p3Var first. Then it either updates the demo copy, or, when connected, updates local
     * state right away, arms the confirmation flags, sorts keys into characteristic groups and
     * writes each group 500 ms apart. Without a connection and outside demo mode, nothing changes.
     */
    fun sendPartialSettings(changes: Map<String, Any>) {
        // Validación de p3Var antes de enviar
        val validatedChanges = changes.toMutableMap()
        if (validatedChanges.containsKey("p3Var")) {
            val p3VarValue = validatedChanges["p3Var"] as? String
            val validP3Vars = BleConstants.POT3_VARIABLES.keys
            if (p3VarValue == null || !validP3Vars.contains(p3VarValue)) {
                Log.e(TAG, "❌ Valor p3Var inválido: '$p3VarValue' - valores válidos: $validP3Vars")
                // Any p3Var outside POT3_VARIABLES is replaced with "tcPrc" before anything is
                // stored or sent.
                validatedChanges["p3Var"] = "tcPrc" // Valor por defecto seguro
                Log.w(TAG, "⚠️ Usando valor por defecto 'tcPrc' para p3Var")
            } else {
                Log.d(TAG, "✅ Valor p3Var válido: '$p3VarValue'")
            }
        }
        
        if (_isDemoMode.value) {
            val current = _currentSettings.value.copy()
            validatedChanges.forEach { (key, value) ->
                try {
                    // The key must match a SettingsData field name exactly. A value whose type
                    // does not match the field, such as a Boolean for an Int field, throws, and
                    // the key is logged and skipped.
                    val field = SettingsData::class.java.getDeclaredField(key)
                    field.isAccessible = true
                    when (value) {
                        is Int -> field.setInt(current, value)
                        is String -> field.set(current, value)
                        is Boolean -> field.setBoolean(current, value)
                        else -> field.set(current, value)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo actualizar campo $key: ${e.message}")
                }
            }
            demoManager.updateSettings(current)
            _currentSettings.value = current
            Log.d(TAG, "📤 Ajustes actualizados en modo demo: ${validatedChanges.keys.joinToString(", ")}")
            return
        }
        
        val gatt = bluetoothGatt ?: return
        
        // Actualizar estado local INMEDIATAMENTE (optimistic UI)
        val current = _currentSettings.value
        // The copy is mutated through reflection, while current keeps the values from before the
        // edit. The EXTRA fill-in below reads from current.
        val updated = current.copy()
        validatedChanges.forEach { (key, value) ->
            try {
                val field = SettingsData::class.java.getDeclaredField(key)
                field.isAccessible = true
                when (value) {
                    is Int -> field.setInt(updated, value)
                    is String -> field.set(updated, value)
                    is Boolean -> field.setBoolean(updated, value)
                    else -> field.set(updated, value)
                }
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo actualizar campo local $key: ${e.message}")
            }
        }
        // The UI shows the new values before any write reaches the device. A mismatching echo
        // later may resend them or replace them.
        _currentSettings.value = updated
        Log.d(TAG, "📱 Estado local actualizado optimistamente: ${validatedChanges.keys.joinToString(", ")}")
        
        // Activar modo prioridad para ignorar respuestas BLE
        ignoreIncomingSettings = true
        // From here until a matching echo or the 10 s timeout, incoming settings are routed to
        // processSettingsConfirmation and not merged.
        waitingForConfirmation = true
        
        // Persistir valores enviados para posible reenvío
        lastSentSettings.clear()
        // Only this batch is compared against the next echo. Fields from earlier batches are
        // forgotten.
        lastSentSettings.putAll(validatedChanges)
        
        Log.d(TAG, "📤 Enviando ajustes parciales: ${validatedChanges.keys.joinToString(", ")}")
        Log.d(TAG, "📤 Contenido completo de validatedChanges: $validatedChanges")
        Log.d(TAG, "📤 EXTRA_KEYS definidas: ${BleConstants.EXTRA_KEYS}")
        
        // Clasificar campos por característica
        val mapChanges = validatedChanges.filter { it.key in BleConstants.MAP_KEYS }
        // A key found in none of the four key sets is still applied locally and recorded in
        // lastSentSettings, but it is written to no characteristic.
        val powerChanges = validatedChanges.filter { it.key in BleConstants.POWER_KEYS }
        val brakeChanges = validatedChanges.filter { it.key in BleConstants.BRAKE_KEYS }
        var extraChanges = validatedChanges.filter { it.key in BleConstants.EXTRA_KEYS }.toMutableMap()
        
        Log.d(TAG, "📤 extraChanges después de filtrar: $extraChanges (isEmpty: ${extraChanges.isEmpty()})")
        
        // IMPORTANTE: El firmware EXTRA requiere los 3 campos (p3Var, p3Min, p3Max)
        // incluso si solo se quiere cambiar uno de ellos
        if (extraChanges.isNotEmpty()) {
            Log.d(TAG, "📤 EXTRA: Detectado cambio, completando los 3 campos requeridos por firmware")
            
            // Completar los campos faltantes con los valores previos al envío
            val p3VarValue = (extraChanges["p3Var"] as? String) ?: current.p3Var
            // Only an Int is taken. A Long or Double value fails the cast, and the current value
            // is sent.
            val p3MinValue = (extraChanges["p3Min"] as? Int) ?: current.p3Min
            val p3MaxValue = (extraChanges["p3Max"] as? Int) ?: current.p3Max
            
            // Validar p3Var
            val validP3Var = if (p3VarValue.isNotEmpty() && BleConstants.POT3_VARIABLES.keys.contains(p3VarValue)) {
                p3VarValue
            } else {
                Log.w(TAG, "⚠️ p3Var '$p3VarValue' inválido, usando 'tcPrc'")
                "tcPrc"
            }
            
            // Reconstruir el mapa EXTRA con los 3 campos requeridos
            extraChanges = mutableMapOf(
                "p3Var" to validP3Var,
                "p3Min" to p3MinValue,
                "p3Max" to p3MaxValue
            )
            
            Log.d(TAG, "📤 EXTRA: JSON completo: {\"p3Var\":\"$validP3Var\",\"p3Min\":$p3MinValue,\"p3Max\":$p3MaxValue}")
        }
        
        // Enviar a cada característica en orden con 500ms entre cada una
        var delay = 0L
        
        // 1. MAP
        if (mapChanges.isNotEmpty()) {
            // Writes start at 0 ms and each present group adds 500 ms. Example: map, brake and
            // extra changes go out at 0, 500 and 1000 ms, and the absent power group takes no
            // slot.
            handler.postDelayed({
                // The connection captured when sendPartialSettings was called is used, even if
                // bluetoothGatt has changed by the time this runs.
                writeJsonToCharacteristic(gatt, mapCharacteristic, mapChanges)
            }, delay)
            delay += 500
        }
        
        // 2. POWER
        if (powerChanges.isNotEmpty()) {
            handler.postDelayed({
                writeJsonToCharacteristic(gatt, powerCharacteristic, powerChanges)
            }, delay)
            delay += 500
        }
        
        // 3. BRAKE
        if (brakeChanges.isNotEmpty()) {
            handler.postDelayed({
                writeJsonToCharacteristic(gatt, brakeCharacteristic, brakeChanges)
            }, delay)
            delay += 500
        }
        
        // 4. EXTRA - Pot3 mapping - siempre con los 3 campos
        if (extraChanges.isNotEmpty()) {
            Log.d(TAG, "📤 Enviando EXTRA changes: $extraChanges (delay: ${delay}ms)")
            Log.d(TAG, "📤 extraCharacteristic disponible: ${extraCharacteristic != null}")
            handler.postDelayed({
                writeJsonToCharacteristic(gatt, extraCharacteristic, extraChanges)
            }, delay)
        }
        
        // Timeout: si no recibimos confirmación en 10 segundos, resetear flags
        handler.postDelayed({
            // Ten seconds after this call, a confirmation still pending is dropped and incoming
            // settings are merged again.
            if (waitingForConfirmation) {
                Log.w(TAG, "⚠️ Timeout esperando confirmación de ajustes")
                waitingForConfirmation = false
                ignoreIncomingSettings = false
                showNotification("Timeout sincronizando ajustes", true)
            }
        }, 10000)
        
        // Resetear ignoreIncomingSettings tras 2s si ya no se espera confirmación
        handler.postDelayed({
            // Clears the ignore flag only if confirmation has already finished. While confirmation
            // is pending, the 10 s timeout or a match clears it.
            if (ignoreIncomingSettings && !waitingForConfirmation) {
                // Solo resetear si no estamos esperando confirmación
                ignoreIncomingSettings = false
                Log.d(TAG, "🔓 Flag ignoreIncomingSettings reseteado después de 2s")
            }
        }, 2000)
        
        showNotification("Enviando ajustes...", false)
    }
    
    /**
     * Turns the map into a compact JSON object, encrypts it and writes it. A missing
     * characteristic is only logged. Example: {"pBase":40,"p3Var":"sens"}. Floats become doubles,
     * and any other type is sent as a JSON string.
     */
    private fun writeJsonToCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic?, data: Map<String, Any>) {
        if (characteristic == null) {
            Log.e(TAG, "❌ writeJsonToCharacteristic: characteristic es NULL! data=$data")
            return
        }
        
        try {
            val jsonObj = data.mapValues { (_, value) ->
                when (value) {
                    is Int -> JsonPrimitive(value)
                    is Long -> JsonPrimitive(value)
                    is Double -> JsonPrimitive(value)
                    is Float -> JsonPrimitive(value.toDouble())
                    is Boolean -> JsonPrimitive(value)
                    is String -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            }
            
            val jsonString = JsonObject(jsonObj).toString()
            val data = jsonString.toByteArray(Charsets.UTF_8)
            val encryptedData = BleConstants.encrypt(data)
            
            // Debug de datos enviados
            Log.d(TAG, "🔐 === DEBUG ENCRIPTACIÓN ===")
            Log.d(TAG, "🔐 JSON original: $jsonString")
            Log.d(TAG, "🔐 Bytes originales (${data.size}): ${data.take(20).joinToString(" ") { "%02X".format(it) }}...")
            Log.d(TAG, "🔐 Bytes encriptados (${encryptedData.size}): ${encryptedData.take(20).joinToString(" ") { "%02X".format(it) }}...")
            Log.d(TAG, "🔐 Característica UUID: ${characteristic.uuid}")
            Log.d(TAG, "🔐 ========================")
            
            characteristic.value = encryptedData
            // The result only says whether the write was started. Completion shows up in
            // onCharacteristicWrite.
            val writeResult = gatt.writeCharacteristic(characteristic)
            
            Log.d(TAG, "Enviado JSON: $jsonString (writeResult: $writeResult)")
        } catch (e: Exception) {
            Log.e(TAG, "Error enviando JSON: ${e.message}")
            showNotification("Error enviando ajustes", true)
        }
    }
    
    fun notifyUserInteraction() {
        // Opens a 500 ms window during which handleSettingsData drops device settings, so a value
        // being dragged is not overwritten mid-gesture.
        lastUserInteractionTime = System.currentTimeMillis()
        Log.d(TAG, "👆 Interacción de usuario registrada - quiet period activado (${quietPeriod}ms)")
    }
    
    /**
     * Demo mode loads the mock settings. Otherwise reads MAP, POWER, BRAKE and EXTRA at 500, 1000,
     * 1500 and 2000 ms. Replies come through onCharacteristicRead and go through the same checks
     * as notifications in handleSettingsData.
     */
    fun requestSettingsFromDevice(force: Boolean = false) {
        if (_isDemoMode.value) {
            _currentSettings.value = demoManager.mockSettings
            return
        }
        
        // Prevenir solicitudes muy frecuentes (excepto cuando force=true)
        val currentTime = System.currentTimeMillis()
        if (!force && lastSettingsRequestTime != null && 
            currentTime - lastSettingsRequestTime!! < minTimeBetweenRequests) {
            val elapsed = currentTime - lastSettingsRequestTime!!
            Log.d(TAG, "⏸️ Ignorando solicitud de ajustes - solicitados hace ${elapsed}ms (mínimo: ${minTimeBetweenRequests}ms)")
            return
        }
        
        // The timestamp is recorded before the connection check, so a request made with no
        // connection still starts the 5 s window.
        lastSettingsRequestTime = currentTime
        
        val gatt = bluetoothGatt ?: return
        
        Log.d(TAG, "🔄 SOLICITANDO AJUSTES AL DISPOSITIVO (force=$force)")
        Log.d(TAG, "📋 Estado de características de settings:")
        Log.d(TAG, "  - mapCharacteristic: ${if (mapCharacteristic != null) "✅ disponible" else "❌ NULL"}")
        Log.d(TAG, "  - powerCharacteristic: ${if (powerCharacteristic != null) "✅ disponible" else "❌ NULL"}")
        Log.d(TAG, "  - brakeCharacteristic: ${if (brakeCharacteristic != null) "✅ disponible" else "❌ NULL"}")
        Log.d(TAG, "  - extraCharacteristic: ${if (extraCharacteristic != null) "✅ disponible" else "❌ NULL"}")
        
        // Leer todas las características con un pequeño delay entre cada una
        // para evitar problemas de concurrencia en BLE
        var delay = 500L
        
        // Each block reads the characteristic as it is when the block runs, so one cleared by a
        // disconnect in between is logged as null.
        handler.postDelayed({
            mapCharacteristic?.let {
                Log.d(TAG, "📖 Leyendo MAP characteristic...")
                gatt.readCharacteristic(it)
            } ?: Log.w(TAG, "⚠️ mapCharacteristic es null, no se puede leer")
        }, delay)
        delay += 500
        
        handler.postDelayed({
            powerCharacteristic?.let {
                Log.d(TAG, "📖 Leyendo POWER characteristic...")
                gatt.readCharacteristic(it)
            } ?: Log.w(TAG, "⚠️ powerCharacteristic es null, no se puede leer")
        }, delay)
        delay += 500
        
        handler.postDelayed({
            brakeCharacteristic?.let {
                Log.d(TAG, "📖 Leyendo BRAKE characteristic...")
                gatt.readCharacteristic(it)
            } ?: Log.w(TAG, "⚠️ brakeCharacteristic es null, no se puede leer")
        }, delay)
        delay += 500
        
        handler.postDelayed({
            extraCharacteristic?.let {
                Log.d(TAG, "📖 Leyendo EXTRA characteristic...")
                gatt.readCharacteristic(it)
            } ?: Log.w(TAG, "⚠️ extraCharacteristic es null, no se puede leer")
        }, delay)
        
        showNotification("Solicitando configuración...", false)
    }

    fun requestSystemInfo() {
        // Demo mode supplies fixed values and never touches GATT.
        if (_isDemoMode.value) {
            _systemInfo.value = SystemInfo("WELSARIO-DEMO", "DEMO", "1.0.0-DEMO", "2024-01-01", "NOT_STARTED", "N/A")
            return
        }
        
        val gatt = bluetoothGatt ?: run {
            Log.w(TAG, "⚠️ No hay conexión GATT para solicitar info del sistema")
            return
        }
        
        val infoChar = infoCharacteristic
        if (infoChar != null) {
            Log.d(TAG, "📖 Solicitando información del sistema...")
            // The reply arrives in onCharacteristicRead, and INFO is parsed as plain JSON without
            // decryption.
            gatt.readCharacteristic(infoChar)
        } else {
            Log.w(TAG, "⚠️ infoCharacteristic es null, no se puede leer info del sistema")
        }
    }
    
    fun calibrateRest() {
        sendCalibrationCommand(BleConstants.CALIBRATION_CMD_REST)
    }
    
    fun calibrateMax() {
        sendCalibrationCommand(BleConstants.CALIBRATION_CMD_MAX)
    }
    
    /**
     * Demo mode only reports success. Otherwise it encrypts the command as one byte, using the low
     * 8 bits of the Int, and writes it. The outcome comes back as a calibration notification in
     * handleCalibrationResponse. With no connection or characteristic, it returns silently.
     */
    private fun sendCalibrationCommand(command: Int) {
        if (_isDemoMode.value) {
            val message = if (command == BleConstants.CALIBRATION_CMD_REST) {
                "Posición de reposo calibrada (DEMO)"
            } else {
                "Posición de aceleración calibrada (DEMO)"
            }
            _calibrationStatus.value = message
            showNotification(message, false)
            return
        }
        
        val gatt = bluetoothGatt ?: return
        val characteristic = calibrationCharacteristic ?: return
        
        val byteArray = byteArrayOf(command.toByte())
        characteristic.value = BleConstants.encrypt(byteArray)
        gatt.writeCharacteristic(characteristic)
        
        Log.d(TAG, "Comando de calibración enviado: $command")
    }
    
    private fun addDemoDevice() {
        val demoDevice = BleDevice.createDemoDevice()
        _discoveredDevices.value = listOf(demoDevice)
    }
    
    /**
     * No scan or GATT is involved: the state goes straight to Connected, and _isDemoMode makes the
     * settings, info, calibration and OTA methods use the mock paths.
     */
    private fun connectDemoDevice() {
        Log.d(TAG, "Conectando a dispositivo DEMO")
        _connectionState.value = ConnectionState.Connected
        _isDemoMode.value = true
        
        // Cargar ajustes mock
        _currentSettings.value = demoManager.mockSettings
        
        // Iniciar simulación
        demoManager.startSimulation { positionData ->
            handler.post {
                _currentData.value = positionData
                _receivedDataCount.value++
            }
        }
        
        showNotification("Conectado en modo DEMO", false)
    }
    
    /**
     * Clears _isDemoMode, so the next connect() goes through the real connection path.
     */
    private fun disconnectDemoDevice() {
        demoManager.stopSimulation()
        _isDemoMode.value = false
        _connectionState.value = ConnectionState.Disconnected
        _currentData.value = PositionData()
        _receivedDataCount.value = 0
        
        showNotification("Desconectado (DEMO)", false)
    }
    
    /**
     * Runs before every real connection and on every disconnect. It also resets the auth guard and
     * the descriptor queue, so nothing from an earlier session leaks into the next one.
     */
    private fun clearCharacteristics() {
        realtimeCharacteristic = null
        authCharacteristic = null
        infoCharacteristic = null
        mapCharacteristic = null
        powerCharacteristic = null
        brakeCharacteristic = null
        extraCharacteristic = null
        calibrationCharacteristic = null
        authenticationCompleted = false
        pendingDescriptorWrites.clear()
        isWritingDescriptor = false
    }
    
    private fun hasBluetoothPermissions(): Boolean {
        // API 31 and later need both the runtime SCAN and CONNECT permissions. Older versions
        // check the legacy BLUETOOTH permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    private fun showNotification(message: String, isError: Boolean) {
        // The message stays for three seconds, then the posted block sets the value back to null.
        _syncNotification.value = Pair(message, isError)
        // Limpiar después de 3 segundos
        handler.postDelayed({
            _syncNotification.value = null
        }, 3000)
    }
    
    /**
     * Suspends while otaManager runs the update over the current connection. Demo mode only shows
     * a notification.
     */
    suspend fun startOtaUpdate(firmware: String, ssid: String, password: String) {
        if (_isDemoMode.value) {
            showNotification("OTA iniciado (DEMO)", false)
            return
        }
        
        Log.d(TAG, "Iniciando actualización OTA: firmware=$firmware")
        otaManager.startUpdate(firmware, ssid, password)
    }
    
    fun cleanup() {
        // disconnect() marks the session manual first. Removing every handler callback then drops
        // pending reconnects, timeouts, delayed reads and notification clears.
        disconnect()
        handler.removeCallbacksAndMessages(null)
    }
    
    /**
     * Verifica si una variable está siendo controlada por POT3
     */
    fun isVariableControlledByPot3(jsonKey: String): Boolean {
        // "none" means no variable is mapped, so passing "none" always returns false.
        return _currentSettings.value.p3Var == jsonKey && _currentSettings.value.p3Var != "none"
    }
    
    /**
     * Calcula el valor mapeado de POT3
     */
    fun calculatePot3MappedValue(): Int {
        val pot3Value = _currentData.value.pot3
        val settings = _currentSettings.value
        // Integer arithmetic that scales pot3 linearly so that 0 gives p3Min and 100 gives p3Max.
        // Example: p3Min=10, p3Max=60, pot3=50 gives 10 + 50*50/100 = 35. The product is taken
        // before dividing, so only the final division truncates.
        return settings.p3Min + (pot3Value * (settings.p3Max - settings.p3Min) / 100)
    }
    
    /**
     * Obtiene el nombre visible de la variable controlada por POT3
     */
    fun getPot3VariableName(code: String): String {
        // A code with no label here is returned unchanged.
        return when (code) {
            "desp" -> "Punto de Inflexión"
            "sens" -> "Sensibilidad"
            "brPrc" -> "Porcentaje de Freno"
            "tcPrc" -> "Control de Tracción P"
            else -> code
        }
    }
}
