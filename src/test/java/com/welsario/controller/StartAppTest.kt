package com.welsario.controller

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welsario.controller.ble.BleAuthManager
import com.welsario.controller.stubs.ControllerStandIn
import com.welsario.controller.stubs.ValidationServerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start command: starts MainActivity and saves what it shows to target/screenshot.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * BluetoothReady is the outer rule, so permissions and the adapter are in place before the
     * compose rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BluetoothReady()).around(composeRule)

    @Test
    fun startsOnTheDeviceListWithTheDemoController() {
        composeRule.onNodeWithText("WELSARIO-C DEMO").assertExists()
        // Both stand-ins: the validation server with a registered controller, which the scan finds
        ValidationServerStandIn().use { server ->
            server.register("535678")
            BleAuthManager.validationUrl = server.url
            val controller = ControllerStandIn("535678", "24680").start()
            // Runs the pending main-looper work so the scan result reaches the list before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle()
            composeRule.onNodeWithText(controller.name).assertExists()
            composeRule.onNodeWithText("WELSARIO-C DEMO").assertExists()
            saveScreenshot(File("target/screenshot.png"))
        }
    }

    /**
     * Copies the window into an ARGB bitmap the size of the decor view. PixelCopy completes
     * through the main looper, so the looper is idled before compressing; otherwise the PNG could
     * be written before the pixels arrive. The empty callback ignores the copy result.
     */
    private fun saveScreenshot(file: File) {
        val view = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(composeRule.activity.window, Rect(0, 0, view.width, view.height), bitmap, {},
            Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The quality value of 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
