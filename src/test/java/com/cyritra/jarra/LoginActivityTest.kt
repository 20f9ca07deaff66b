package com.cyritra.jarra

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.PointF
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.cyritra.jarra.stubs.StandIn
import com.google.firebase.iid.FirebaseInstanceId
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInTest() {

    private fun login(): LoginActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun startedClass(activity: LoginActivity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Test
    fun scanningAKnownDeviceLogsInRegistersThePushTokenAndOpensSelectTank() {
        val activity = login()
        activity.onQRCodeRead("d1", arrayOf(PointF()))
        until { startedClass(activity) == SelectTank::class.java.name }

        assertEquals("d1", prefs.getString("id", ""))
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, device("d1")!!["push"])
    }

    @Test
    fun scanningShowsWhyTheLoginFailed() {
        var activity = login()
        activity.onQRCodeRead("nobody", arrayOf(PointF()))
        assertEquals("This user does not exist.", snackbar(activity))

        pointAt(closedAddress())
        activity = login()
        activity.onQRCodeRead("d1", arrayOf(PointF()))
        assertEquals("Could not reach the server. Please check your connection.", snackbar(activity))
        assertEquals("", prefs.getString("id", ""))
    }

    private fun connectedToHomeWifi(activity: LoginActivity) {
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Home")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(wifi).setConnectionInfo(info)
        clickDialog(DialogInterface.BUTTON_NEGATIVE) // "Already Connected"
    }

    @Test
    fun setupSendsTheHomeWifiToTheDeviceThenShowsTheScanner() {
        val activity = login()
        connectedToHomeWifi(activity)
        val password = activity.findViewById<EditText>(R.id.password_et)
        password.setText("secret 1")
        activity.findViewById<View>(R.id.show_password).performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        activity.findViewById<View>(R.id.show_password).performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)

        activity.findViewById<View>(R.id.setup).performClick()
        until { activity.findViewById<View>(R.id.qrdecoderview).visibility == View.VISIBLE }
        assertEquals("Home", standIn.ssid)
        assertEquals("secret 1", standIn.pass)
    }

    @Test
    fun setupTriesAgainFourSecondsAfterTheDeviceFailedToAnswer() {
        standIn.stop()
        // A device that answers with an error: the app's own retry, not the HTTP client's.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(503, 2); it.responseBody.use { body -> body.write("{}".toByteArray()) } }
        failing.start()
        val port = failing.address.port
        pointAt("http://127.0.0.1:$port")
        val activity = login()
        connectedToHomeWifi(activity)
        val setup = activity.findViewById<View>(R.id.setup)
        setup.performClick()
        until { setup.isEnabled }

        failing.stop(0)
        standIn = StandIn(port, data)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertNull(standIn.ssid)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        until { standIn.ssid == "Home" }
    }

    @Test
    fun cameraPermissionIsAskedForAndAfterNeverAskAgainTheSettingsOpen() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        activity.onRequestPermissionsResult(LoginActivity.MY_PERMISSIONS_REQUEST_CAMERA,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        clickDialog(DialogInterface.BUTTON_NEUTRAL) // "Skip" goes on to the scanner, which needs the camera
        clickDialog(DialogInterface.BUTTON_POSITIVE) // "SETTINGS"

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.cyritra.jarra", intent.dataString)
    }

    @Test
    fun resetClearsTheDeviceStepAndTheSplashThenOpensConnectToArduino() {
        prefs.edit().putString("arduino", "true").commit()
        val activity = login()
        activity.findViewById<View>(R.id.reset).performClick()
        assertEquals("", prefs.getString("arduino", null))

        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(ConnectToArduino::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
