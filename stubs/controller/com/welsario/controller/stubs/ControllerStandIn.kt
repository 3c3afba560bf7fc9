// Stand-in for the controller device: a WELSARIO-C<id> BLE peripheral played through Robolectric's
// Bluetooth shadows, so that the app's own BLE code runs unchanged against it. It advertises to
// the app's scan, accepts the GATT connection, offers the services and characteristics of
// BleConstants (with 0x2902 descriptors), and answers what the app writes from its own state:
// auth_status and PIN, settings JSON split by the *_KEYS (partial writes applied, the
// characteristic's full JSON notified back), INFO JSON, realtime 40-byte frames, 6-byte
// calibration answers, OTA writes; it can drop the link. Like a device's, its answers reach the
// app on the main looper, and none after the app has closed the GATT.
package com.welsario.controller.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.welsario.controller.ble.BleConstants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

@Suppress("DEPRECATION")
class ControllerStandIn(
    val id: String,
    var pin: String,
    val address: String = "A4:CF:12:6B:${id.takeLast(2).padStart(2, '0')}:01",
    val version: String = "2.3.1",
    val date: String = "2025-03-14",
) {
    val name = "WELSARIO-C$id"

    /** The controller's own settings, unlike the app's defaults. */
    val settings: MutableMap<String, Any> = linkedMapOf(
        "pBase" to 42, "pMarg" to 12, "pMax" to 35, "cBase" to 25, "cMarg" to 20, "desp" to 55,
        "dzLow" to 3, "dzHi" to 8, "tcAct" to 1, "tcTim" to 300, "tcPrc" to 30, "tcFrq" to 40,
        "sens" to 45, "acAnt" to 0, "brTip" to 1, "brPrc" to 80, "brRct" to 2, "brAnt" to 0,
        "p3Var" to "brPrc", "p3Min" to 10, "p3Max" to 90,
    )

    /** Keys whose written values the controller keeps to itself (its echo then differs). */
    val heldKeys = mutableSetOf<String>()
    var refuseCalibration = false
    var trigger = 0
    var pot1 = 50
    var pot2 = 50
    var pot3 = 50
    var otaConfig: JsonObject? = null
        private set
    var otaResult = "NOT_STARTED"
        private set

    /** Everything the app wrote, decrypted, by characteristic. */
    val writes = mutableListOf<Pair<UUID, ByteArray>>()
    val connected: Boolean get() = link != null

    private val main = Handler(Looper.getMainLooper())
    private var link: Link? = null
    private val adapter: BluetoothAdapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    fun textsWrittenTo(uuid: UUID) = writes.filter { it.first == uuid }.map { String(it.second) }

    /** Starts advertising: found by every scan from now on, and by one already running. */
    fun start(): ControllerStandIn {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Link(gatt) }
        // Every scan result here has the fixed RSSI -58 and no scan record, whereas results from a
        // real advertiser vary in signal strength and carry its advertising data.
        val result = ScanResult(device, null, -58, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        main.post { scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) } }
        return this
    }

    /** The link is lost from the controller's side (out of range, power cut). */
    fun dropLink() {
        link?.shadow?.notifyDisconnection(address)
    }

    /** The controller changes one of its settings by itself and notifies it. */
    fun change(key: String, value: Any) {
        settings[key] = value
        link?.notify(characteristicOf(key), settingsJson(characteristicOf(key)))
    }

    /** Sends one realtime frame computed from the trigger, the pots and its settings. */
    fun sendFrame() {
        link?.notify(BleConstants.REALTIME_CHARACTERISTIC_UUID, BleConstants.encrypt(frame()))
    }

    private fun int(key: String) = settings[key] as Int

    private fun frame(): ByteArray {
        val low = int("dzLow")
        val high = 100 - int("dzHi")
        val positionT = when {
            trigger <= low -> 0
            trigger >= high -> 100
            else -> (trigger - low) * 100 / (high - low)
        }
        val brake = if (trigger == 0) (if (int("brTip") == BleConstants.BRAKE_TYPE_MAX) 100 else int("brPrc")) else 0
        val pot3VarId = POT3_IDS.indexOf(settings["p3Var"]) + 1
        return ByteBuffer.allocate(BleConstants.POSITION_DATA_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(trigger).putInt(positionT).putInt(positionT).putInt(brake)
            .putInt(pot1).putInt(pot2).putInt(pot3).putInt(pot3VarId)
            .putLong(System.currentTimeMillis()).array()
    }

    private fun characteristicOf(key: String) = KEYS.entries.first { key in it.value }.key

    private fun settingsJson(uuid: UUID) = BleConstants.encrypt(
        JsonObject(KEYS.getValue(uuid).associateWith { key ->
            when (val v = settings.getValue(key)) {
                is Int -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        }).toString().toByteArray()
    )

    private fun infoJson() = JsonObject(
        mapOf(
            "name" to name, "id" to id, "version" to version, "date" to date,
            "ota_result" to otaResult, "last_update" to "N/A",
        ).mapValues { JsonPrimitive(it.value) }
    ).toString().toByteArray()

    private fun valueOf(uuid: UUID): ByteArray = when (uuid) {
        in KEYS -> settingsJson(uuid)
        BleConstants.INFO_CHARACTERISTIC_UUID -> infoJson()
        BleConstants.REALTIME_CHARACTERISTIC_UUID -> BleConstants.encrypt(frame())
        else -> ByteArray(0)
    }

    private fun received(link: Link, uuid: UUID, raw: ByteArray) {
        // The OTA characteristic takes plain text; everything else comes encrypted.
        val data = if (uuid == BleConstants.UPDATE_CHARACTERISTIC_UUID) raw else BleConstants.decrypt(raw)
        writes += uuid to data
        when (uuid) {
            BleConstants.AUTH_CHARACTERISTIC_UUID -> {
                val request = Json.parseToJsonElement(String(data)).jsonObject
                val answer = if (request["type"]?.jsonPrimitive?.content == "auth_status") {
                    """{"type":"auth_status","authenticated":${link.authenticated}}"""
                } else {
                    link.authenticated = request["pin"]?.jsonPrimitive?.content == pin
                    """{"auth":${link.authenticated}}"""
                }
                link.notify(uuid, BleConstants.encrypt(answer.toByteArray()))
            }
            in KEYS -> {
                val written = Json.parseToJsonElement(String(data)).jsonObject
                val keys = KEYS.getValue(uuid)
                // The EXTRA characteristic takes a write only with all three p3 fields.
                if (uuid != BleConstants.EXTRA_CHARACTERISTIC_UUID || written.keys.containsAll(keys)) {
                    written.filterKeys { it in keys && it !in heldKeys }.forEach { (key, element) ->
                        val p = element.jsonPrimitive
                        settings[key] = if (p.isString) p.content else p.intOrNull ?: if (p.booleanOrNull == true) 1 else 0
                    }
                }
                link.notify(uuid, settingsJson(uuid))
            }
            BleConstants.CALIBRATION_CHARACTERISTIC_UUID -> {
                val command = data[0].toInt()
                val ok = !refuseCalibration &&
                    (command == BleConstants.CALIBRATION_CMD_REST || command == BleConstants.CALIBRATION_CMD_MAX)
                val answer = ByteArray(BleConstants.CALIBRATION_RESPONSE_SIZE)
                answer[0] = command.toByte()
                answer[1] = if (ok) 1 else 0
                link.notify(uuid, BleConstants.encrypt(answer))
            }
            BleConstants.UPDATE_CHARACTERISTIC_UUID -> {
                val text = String(data)
                if (text == "update") {
                    if (otaConfig != null) otaResult = "IN_PROGRESS"
                } else {
                    otaConfig = Json.parseToJsonElement(text).jsonObject
                }
            }
        }
    }

    /** One GATT connection: sits between the shadow GATT and the app's callback. */
    private inner class Link(val gatt: BluetoothGatt) : BluetoothGattCallback() {
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        private val app: BluetoothGattCallback = shadow.gattCallback
        private val services = services()
        private val subscribed = mutableSetOf<UUID>()
        var authenticated = false

        init {
            shadow.setGattCallback(this)
            services.forEach { service ->
                shadow.addDiscoverableService(service)
                service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
            }
            link = this
            main.post { if (!shadow.isClosed) shadow.notifyConnection(address) }
        }

        private fun deliver(block: () -> Unit) {
            main.post { if (!shadow.isClosed) block() }
        }

        fun notify(uuid: UUID, bytes: ByteArray) {
            if (uuid !in subscribed) return
            val characteristic = services.firstNotNullOf { it.getCharacteristic(uuid) }
            deliver {
                characteristic.value = bytes
                app.onCharacteristicChanged(gatt, characteristic)
            }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link === this) link = null
            deliver { app.onConnectionStateChange(g, status, newState) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) =
            deliver { app.onMtuChanged(g, mtu, status) }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
            deliver { app.onServicesDiscovered(g, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the notification-enable value subscribes; any other value, including the
            // standard indication-enable value, removes the subscription, while a real GATT server
            // would start sending indications for it.
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed += d.characteristic.uuid
            } else {
                subscribed -= d.characteristic.uuid
            }
            deliver { app.onDescriptorWrite(g, d, status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            deliver { app.onCharacteristicWrite(g, c, status) }
            received(this, c.uuid, bytes)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            deliver {
                c.value = valueOf(c.uuid)
                app.onCharacteristicRead(g, c, status)
            }
    }

    private fun services(): List<BluetoothGattService> {
        val rw = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        fun service(uuid: UUID, vararg chars: Pair<UUID, Int>) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                chars.forEach { (charUuid, properties) ->
                    val c = BluetoothGattCharacteristic(
                        charUuid, properties,
                        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
                    )
                    if (properties and notify != 0) {
                        c.addDescriptor(
                            BluetoothGattDescriptor(
                                CLIENT_CONFIG,
                                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                            )
                        )
                    }
                    c.value = valueOf(charUuid)
                    addCharacteristic(c)
                }
            }
        return listOf(
            service(BleConstants.STATS_SERVICE_UUID, BleConstants.REALTIME_CHARACTERISTIC_UUID to (BluetoothGattCharacteristic.PROPERTY_READ or notify)),
            service(
                BleConstants.SYSTEM_SERVICE_UUID,
                BleConstants.INFO_CHARACTERISTIC_UUID to BluetoothGattCharacteristic.PROPERTY_READ,
                BleConstants.AUTH_CHARACTERISTIC_UUID to (rw or notify),
                BleConstants.UPDATE_CHARACTERISTIC_UUID to BluetoothGattCharacteristic.PROPERTY_WRITE,
            ),
            service(
                BleConstants.SETTINGS_SERVICE_UUID,
                *KEYS.keys.map { it to (rw or notify) }.toTypedArray(),
                BleConstants.CALIBRATION_CHARACTERISTIC_UUID to (BluetoothGattCharacteristic.PROPERTY_WRITE or notify),
            ),
            service(BleConstants.OTA_SERVICE_UUID),
        )
    }

    companion object {
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val KEYS = mapOf(
            BleConstants.MAP_CHARACTERISTIC_UUID to BleConstants.MAP_KEYS,
            BleConstants.POWER_CHARACTERISTIC_UUID to BleConstants.POWER_KEYS,
            BleConstants.BRAKE_CHARACTERISTIC_UUID to BleConstants.BRAKE_KEYS,
            BleConstants.EXTRA_CHARACTERISTIC_UUID to BleConstants.EXTRA_KEYS,
        )
        private val POT3_IDS = listOf("desp", "cBase", "brPrc", "sens", "tcPrc")
    }
}
