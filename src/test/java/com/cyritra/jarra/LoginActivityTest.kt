/*
 * Exercises the login screen against StandIn and the Firebase stubs. It covers logging in by QR
 * code, including the push token sent to the backend, and the failure messages. It covers Wi-Fi
 * setup, which hands the home network's name and password to the device, rejoins home, and retries
 * once after 4 s. It also covers the camera permission flow and reset. Tests drive the screen
 * through views, dialogs and shadows. They wait for HTTP replies with until and settle, since
 * replies come on the client's own threads.
 */
package com.cyritra.jarra

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.PointF
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInTest() {

    private fun loginScreen(): ActivityController<LoginActivity> {
        // Both permissions are granted up front so setup does not stop at a request. The camera
        // test grants location alone instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
        return Robolectric.buildActivity(LoginActivity::class.java).setup()
    }

    private fun login() = loginScreen().get()

    /**
     * peek leaves the intent in the queue, so polling it inside until does not use it up before
     * the assertion.
     */
    private fun startedClass(activity: LoginActivity) = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Test
    fun scanningAKnownDeviceLogsInRegistersThePushTokenAndOpensSelectTank() {
        val activity = login()
        activity.findViewById<View>(R.id.login).performClick()
        val reader = activity.findViewById<QRCodeReaderView>(R.id.qrdecoderview)
        // The listener is read from the reader view's private field mOnQRCodeReadListener. This
        // way the scan goes through whatever listener the login tap installed, rather than calling
        // the activity directly as the next test does.
        ReflectionHelpers.getField<QRCodeReaderView.OnQRCodeReadListener>(reader, "mOnQRCodeReadListener").onQRCodeRead("d1", arrayOf(PointF()))
        until { startedClass(activity) == SelectTank::class.java.name }

        assertEquals("d1", prefs.getString("id", ""))
        // The token must equal the one the Firebase stub hands out, which reaches the record only
        // through StandIn's addPushId.php, which copies the "push" parameter.
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, device("d1")!!["push"])
    }

    @Test
    fun scanningShowsWhyTheLoginFailed() {
        var activity = login()
        // "nobody" has no record in devices.json, so StandIn finds no device for it.
        activity.onQRCodeRead("nobody", arrayOf(PointF()))
        assertEquals("This user does not exist.", snackbar(activity))

        // A fresh screen is built after pointing at a port where nothing listens. The refused
        // connection should surface as onConnectivityError's message, and no id should be stored.
        pointAt(closedAddress())
        activity = login()
        activity.onQRCodeRead("d1", arrayOf(PointF()))
        assertEquals("Could not reach the server. Please check your connection.", snackbar(activity))
        assertEquals("", prefs.getString("id", ""))
    }

    private fun wifi(activity: LoginActivity) = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Fakes a finished association with the given SSID on the shadow WifiManager.
     */
    private fun connectTo(activity: LoginActivity, ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(wifi(activity)).setConnectionInfo(info)
    }

    /**
     * The SSID is set before the button press, so it is already in place when the app handles the
     * press.
     */
    private fun connectedToHomeWifi(activity: LoginActivity) {
        connectTo(activity, "Home")
        clickDialog(DialogInterface.BUTTON_NEGATIVE) // "Already Connected"
    }

    @Test
    fun setupSendsTheHomeWifiToTheDeviceThenRejoinsItForTheScanner() {
        val activity = login()
        // Skipping the first dialog leaves the home Wi-Fi unknown, so the setup tap below asks for
        // it again.
        clickDialog(DialogInterface.BUTTON_NEUTRAL) // "Skip"
        val setup = activity.findViewById<View>(R.id.setup)
        setup.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing) // the home Wi-Fi is asked for again
        connectedToHomeWifi(activity)
        // addNetwork returns the network id that lastEnabledNetwork is compared with below. The
        // SSID is quoted, as WifiConfiguration expects for a plain name.
        val home = wifi(activity).addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        val password = activity.findViewById<EditText>(R.id.password_et)
        password.setText("secret 1")
        // Each tap toggles masking: after the first tap the text is masked, after the second it is
        // shown.
        activity.findViewById<View>(R.id.show_password).performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        activity.findViewById<View>(R.id.show_password).performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)

        setup.performClick()
        // Joining "jarra" is simulated after the setup tap. The test then waits for the home
        // network id to be re-enabled, and for StandIn to have received ssid and pass. URLDecoder
        // turns the space in "secret 1" back into a space whether it was sent as + or %20.
        connectTo(activity, "jarra")
        // The pair's first element is the network id that was enabled.
        until { shadowOf(wifi(activity)).lastEnabledNetwork?.first == home }
        assertEquals("Home", standIn.ssid)
        assertEquals("secret 1", standIn.pass)
    }

    @Test
    fun setupTriesAgainOnceFourSecondsAfterTheDeviceFailedToAnswer() {
        standIn.stop()
        // A device that hangs up: the HTTP client tries again on its own, then the app once after 4 s.
        val hangUp = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val tries = AtomicInteger()
        // Each accepted connection is counted and closed at once by use. runCatching ends the loop
        // quietly when close() makes accept throw.
        thread(isDaemon = true) { runCatching { while (true) hangUp.accept().use { tries.incrementAndGet() } } }
        pointAt("http://127.0.0.1:${hangUp.localPort}")
        val screen = loginScreen()
        connectedToHomeWifi(screen.get())
        screen.get().findViewById<View>(R.id.setup).performClick()
        // once is the number of connections one app attempt makes, the client's own retries
        // included, whatever the client's retry setting is.
        val once = settle(tries)
        // Runs the failure callback on the main looper so the app can schedule its retry.
        shadowOf(Looper.getMainLooper()).idle()

        // At 3.9 s no new connection is allowed. After 100 ms more, at 4.0 s, the retry has fired
        // and the count doubles, for example from 3 to 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertEquals(once, tries.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(2 * once, settle(tries))

        shadowOf(Looper.getMainLooper()).idle()
        // The screen is destroyed before the next 4 s pass, so the count must stay at 2 × once.
        screen.destroy() // leaving the screen drops the next try
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(2 * once, settle(tries))
        hangUp.close()
    }

    /** Waits, without running the main looper, until the device is called no more. */
    private fun settle(tries: AtomicInteger): Int {
        // last starts at -1 so the loop runs at least once. It returns when two reads 500 ms apart
        // agree: reads of 0, 2 and 2 return 2.
        var last = -1
        while (last != tries.get()) {
            last = tries.get()
            Thread.sleep(500)
        }
        return last
    }

    @Test
    fun cameraPermissionIsAskedForAndAfterNeverAskAgainTheSettingsOpen() {
        // Location alone is granted: the scanner still needs the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The shadow keeps the request the screen made during setup.
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Denial is simulated by calling the callback directly with the screen's own request code.
        activity.onRequestPermissionsResult(LoginActivity.MY_PERMISSIONS_REQUEST_CAMERA,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        clickDialog(DialogInterface.BUTTON_NEUTRAL) // "Skip" goes on to the scanner, which needs the camera
        clickDialog(DialogInterface.BUTTON_POSITIVE) // "SETTINGS"

        // "package:" plus the app id is the URI form that ACTION_APPLICATION_DETAILS_SETTINGS
        // takes.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.cyritra.jarra", intent.dataString)
    }

    @Test
    fun resetClearsTheDeviceStepAndTheSplashThenOpensConnectToArduino() {
        // commit writes synchronously, so the flag is present before the screen is built.
        prefs.edit().putString("arduino", "true").commit()
        val activity = login()
        activity.findViewById<View>(R.id.reset).performClick()
        // Reset leaves the key set to "" rather than removing it, so the null default is not
        // returned.
        assertEquals("", prefs.getString("arduino", null))

        // The intent the login screen started is fed to a real SplashActivity. After 1.5 s it
        // routes to ConnectToArduino, because "arduino" is no longer "true".
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(ConnectToArduino::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
