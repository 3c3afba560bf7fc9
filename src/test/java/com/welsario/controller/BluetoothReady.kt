/*
 * A JUnit rule that readies Robolectric's emulated Bluetooth before each UI test. Tests chain it
 * as the outer rule so it runs before the compose rule launches the activity.
 */
package com.welsario.controller

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Grants the Bluetooth permissions and turns the adapter on before MainActivity starts. */
class BluetoothReady : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permissions are granted on the application shadow, so the launched activity already
        // holds scan, connect and fine location.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // The !! fails the rule if no BluetoothManager is available. The adapter is switched on so
        // a scan can start at once.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    }
}
