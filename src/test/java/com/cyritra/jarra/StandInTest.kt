/*
 * Base class for tests that need the backend and device. Before each test it writes a fresh data
 * file and starts a StandIn on a free port. It points both system properties at it and makes the
 * device report a camera. Subclasses read and change the stored records, and wait on the main
 * looper for HTTP replies, snackbars and dialog clicks.
 */
package com.cyritra.jarra

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.cyritra.jarra.stubs.StandIn
import com.google.gson.Gson
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/**
 * Runs each test against its own backend and device stand-in, with the app's addresses pointed at
 * it, and a device "d1" in its data file.
 */
abstract class StandInTest {

    @get:Rule
    val folder = TemporaryFolder()

    lateinit var data: File

    lateinit var standIn: StandIn

    @Before
    fun startStandIn() {
        data = folder.newFile("devices.json")
        // The fields are strings, as Weight and StandIn's string map expect.
        data.writeText("""{"d1": {"weight": "20", "original_weight": "14", "status": "1", "gas": "0", "push": ""}}""")
        // Port 0 picks a free port; address reads the real one back.
        standIn = StandIn(0, data)
        // Both the backend and the device get the same address, since StandIn serves the backend
        // under /jarra/ and the device at /.
        pointAt(standIn.address)
        // QRCodeReaderView refuses to start on a device that reports no camera.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
    }

    @After
    fun stopStandIn() = standIn.stop()

    /** The app's own preferences, "JArra". */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("JArra", 0)

    /**
     * Reads the file on each call, so it reflects the latest write by either the test or StandIn.
     */
    fun device(id: String) = standIn.devices()[id]

    fun edit(id: String, vararg fields: Pair<String, String>) {
        val devices = standIn.devices()
        // getValue throws NoSuchElementException for an id that is not in the file.
        devices.getValue(id).putAll(fields)
        data.writeText(Gson().toJson(devices))
    }

    fun pointAt(address: String) {
        System.setProperty("jarra.server", address)
        System.setProperty("jarra.device", address)
    }

    /** An address on this machine where nothing listens. */
    fun closedAddress() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /** Runs the main looper until the condition holds; replies come on the HTTP client's threads. */
    fun until(condition: () -> Boolean) {
        // Gives up after 20 s: check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs the work the replies posted to the main looper, and the sleep lets the
            // client threads deliver.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits for the snackbar; the clock moves on so that an earlier one can animate away. */
    fun snackbar(activity: Activity): String? {
        var text: CharSequence? = null
        until {
            // Each round moves the clock 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The view is absent, giving null, until a snackbar is shown.
            text = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text
            text != null
        }
        return text?.toString()
    }

    fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Runs what the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
