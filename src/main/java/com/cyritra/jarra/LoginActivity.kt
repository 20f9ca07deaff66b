/*
 * Drives the login screen: it walks the user through joining a home Wi-Fi network, sends that
 * network's SSID and password to a device at Config.DEVICE, then scans a QR code whose text goes
 * to the server as an id. A scanned id passes through getLog, which on success stores the id,
 * fetches a Firebase instance token and hands both to registerPush; success there opens
 * SelectTank. The steps share state through fields. mySSID and myKey are filled from the Wi-Fi
 * dialog and password field and read by connectArduino, sendJarraWifi and the retry runnable,
 * while isScanning and isStarting block repeated scans and repeated navigation. Camera permission
 * is checked before scanning, and a "never ask again" denial is remembered in preferences so later
 * attempts lead to the app settings page.
 */
package com.cyritra.jarra

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.reflect.TypeToken
import com.cyritra.jarra.server.Config
import com.cyritra.jarra.server.MyHttpClient
import com.cyritra.jarra.server.RequestDataProvider
import com.cyritra.jarra.server.ServerResponse
import com.cyritra.jarra.server.ServerResponseHandler
import com.cyritra.jarra.server.Weight
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), View.OnClickListener, QRCodeReaderView.OnQRCodeReadListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private var login: Button? = null
    private var setUp: Button? = null
    private var qrCodeReaderView: QRCodeReaderView? = null
    private var root: LinearLayout? = null
    private var linearLayout: LinearLayout? = null
    private var showPassword: ImageView? = null
    private var passwordEt: EditText? = null
    private var myHttpClient: MyHttpClient? = null
    private var reset: TextView? = null
    /**
     * Set when a QR read starts getLog and cleared in getLog's onFinish, so frames decoded while
     * that request is in flight are ignored.
     */
    private var isScanning = false
    /**
     * Guards registerPush success so SelectTank is started at most once per activity instance,
     * even if success arrives more than once.
     */
    internal var isStarting = false
    private var progressBar: ProgressBar? = null
    private var handler: Handler? = null
    private var wifiManager: WifiManager? = null
    /**
     * True while the Wi-Fi dialog is up; onResume checks it so coming back to this screen does not
     * stack a second dialog.
     */
    private var isWifiShown = false
    /**
     * Network name used when adding the device's network and when matching saved networks; saved
     * SSIDs carry quotes, so matches either strip them or wrap this value in quotes.
     */
    private val ssidJarra = "jarra"
    private val keyJarra = "12345678"
    /**
     * Home network SSID without quotes, set only by the "Already Connected" button when the
     * connection is complete. Empty means unknown, which makes setup and onResume show the Wi-Fi
     * dialog.
     */
    private var mySSID: String? = ""
    /**
     * Home network password, copied from the password field on setup; it stays at its previous
     * value when the field is empty.
     */
    private var myKey = ""
    private var wifiConfig: WifiConfiguration? = null
    private var wifiInfo: WifiInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        reset = findViewById(R.id.reset)
        handler = Handler()
        progressBar = findViewById(R.id.progressBar)
        progressBar?.visibility = View.GONE
        linearLayout = findViewById(R.id.linear)
        showPassword = findViewById(R.id.show_password)
        reset?.setOnClickListener(this)
        root = findViewById(R.id.root)
        qrCodeReaderView = findViewById(R.id.qrdecoderview)

        wifiConfig = WifiConfiguration()
        wifiConfig?.allowedProtocols?.set(WifiConfiguration.Protocol.RSN)
        wifiConfig?.allowedProtocols?.set(WifiConfiguration.Protocol.WPA)

        wifiConfig?.allowedKeyManagement?.set(WifiConfiguration.KeyMgmt.WPA_PSK)

        wifiConfig?.allowedPairwiseCiphers?.set(WifiConfiguration.PairwiseCipher.CCMP)
        wifiConfig?.allowedPairwiseCiphers?.set(WifiConfiguration.PairwiseCipher.TKIP)

        wifiConfig?.allowedGroupCiphers?.set(WifiConfiguration.GroupCipher.WEP40)
        wifiConfig?.allowedGroupCiphers?.set(WifiConfiguration.GroupCipher.WEP104)
        wifiConfig?.allowedGroupCiphers?.set(WifiConfiguration.GroupCipher.CCMP)
        wifiConfig?.allowedGroupCiphers?.set(WifiConfiguration.GroupCipher.TKIP)

        passwordEt = findViewById(R.id.password_et)
        setUp = findViewById(R.id.setup)
        login = findViewById(R.id.login)
        setUp?.setOnClickListener(this)
        login?.setOnClickListener(this)
        showPassword?.setOnClickListener(this)
        qrCodeReaderView?.visibility = View.INVISIBLE
        // Asks for camera and coarse location at once. The result comes back with request code
        // PERMISSION_ALL, which onRequestPermissionsResult does not branch on, so nothing is
        // recorded from this request.
        if (!hasPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

    }

    var PERMISSION_ALL = 1;
    var PERMISSIONS = arrayOf<String>(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION
    );

    /**
     * Returns false at the first permission that is not granted. A null context or an empty
     * permission list yields true.
     */
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onClick(v: View) {
        when (v.id) {
            R.id.reset -> {
                // Clears the stored "arduino" value in the "JArra" preferences and restarts
                // SplashActivity; CLEAR_TASK together with NEW_TASK discards this activity and its
                // back stack.
                getSharedPreferences("JArra", Context.MODE_PRIVATE).edit().putString("arduino", "").apply()
                val intent = Intent(this, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            R.id.setup -> {
                if (!TextUtils.isEmpty(passwordEt?.text)) {
                    myKey = passwordEt?.text.toString()
                }
                // Without a known home SSID the user goes back through the Wi-Fi dialog; otherwise
                // the credentials are sent to the device.
                if (TextUtils.isEmpty(mySSID)) showWifiDialog() else connectArduino()
            }
            // Hides the login button and form and shows the scanner view, but the camera is only
            // started by showQr once permission is granted.
            R.id.login -> {
                login?.visibility = View.GONE
                linearLayout?.visibility = View.GONE
                qrCodeReaderView?.visibility = View.VISIBLE
                showQr()
            }
            R.id.show_password -> {
                if (!passwordShown) {
                    passwordEt?.transformationMethod = PasswordTransformationMethod.getInstance()
                    passwordEt?.setSelection(passwordEt?.text?.length ?: 0)
                    passwordShown = true
                } else {
                    passwordEt?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    passwordShown = false
                }
            }
        }
    }

    private var passwordShown: Boolean = false;
    /**
     * Posts the scanned text as an id through RequestDataProvider.getLog. The anonymous TypeToken
     * subclass keeps the generic ServerResponse<Weight> type at runtime for parsing. The Weight
     * value is not read; success only confirms that the id is known to the server.
     */
    private fun getLog(id: String) {
        myHttpClient = MyHttpClient()
        val requestDataModel = RequestDataProvider(this).getLog(id)
        val type = object : TypeToken<ServerResponse<Weight>>() {

        }.type
        myHttpClient?.post(requestDataModel.url, requestDataModel.params, object : ServerResponseHandler<Weight>(type) {
            override fun onServerSuccess(data: Weight) {
                // The id is saved before the token is fetched, so it stays stored even if token
                // retrieval or push registration fails.
                getSharedPreferences("JArra", Context.MODE_PRIVATE).edit()
                        .putString("id", id).apply()
                FirebaseInstanceId.getInstance().instanceId
                        .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                            override fun onComplete(task: Task<InstanceIdResult>) {
                                // A failed token fetch only logs, so registerPush never runs and
                                // the user stays on this screen.
                                if (!task.isSuccessful) {
                                    Log.w("Tag", "getInstanceId failed", task.exception)
                                    return
                                }
                                val token = task.result?.token
                                Log.e("firebase", token)
                                if (token != null) {
                                    registerPush(id, token)
                                }
                            }
                        })

            }

            override fun onServerFailure(message: String) {
                this@LoginActivity.setError(message)
            }

            // Any data error is reported as an unknown user, whatever message the server sent.
            override fun onDataError(message: String) {
                this@LoginActivity.setError("This user does not exist.")
            }

            override fun onConnectivityError(message: String) {
                this@LoginActivity.setError(message)
            }

            // Runs after every outcome. It hides the progress bar and clears isScanning so the
            // next QR read is accepted.
            override fun onFinish() {
                super.onFinish()
                progressBar?.visibility = View.GONE
                isScanning = false
            }
        })
    }

    /**
     * Sends the credentials as ssid and pass query parameters in a GET to the device, with a 15 s
     * connect timeout. Quotes are stripped first and Uri.encode percent-encodes both values; for
     * example a quoted "My Net" becomes My%20Net.
     */
    private fun sendJarraWifi(ssid: String?, password: String) {
        val myHttpClient = MyHttpClient()
        myHttpClient.connectTimeout = 15000
        var wifiSsid = ssid
        if (!TextUtils.isEmpty(wifiSsid))
            wifiSsid = wifiSsid?.replace("\"","")
        try {
            myHttpClient.get(this, Config.DEVICE + "/?ssid=" + Uri.encode(wifiSsid) + "&pass=" + Uri.encode(password), object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    // Once the device accepts the credentials, the flow moves straight on to QR
                    // scanning.
                    showQr()
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                    // Each failure schedules the runnable again after 4000 ms, and it re-reads
                    // mySSID and myKey. Retries continue until a request succeeds or onDestroy
                    // removes the callback.
                    handler?.postDelayed(runnable, 4000)
                }


                override fun onRetry(retryNo: Int) {
                }

                override fun onStart() {

                }

                override fun onFinish() {
                    super.onFinish()
                    // Runs after every attempt, including failed ones waiting for a retry: it
                    // re-enables the setup button and hides the progress bar.
                    setUp?.isEnabled = true
                    progressBar?.visibility = View.GONE
                }
            })
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * With camera permission granted it starts the reader. Otherwise, a recorded never-ask-again
     * flag leads to the settings dialog, and without it the code shows a rationale dialog or
     * requests the permissions directly.
     */
    private fun showQr() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (getFromPref(this@LoginActivity, ALLOW_KEY) == true) {
                showSettingsAlert()
            } else if (ContextCompat.checkSelfPermission(this@LoginActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@LoginActivity, Manifest.permission.CAMERA)) {
                    showAlert()
                } else {
                    // Request code MY_PERMISSIONS_REQUEST_CAMERA (100) is the one case
                    // onRequestPermissionsResult handles.
                    ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION), MY_PERMISSIONS_REQUEST_CAMERA)
                }
            }
        } else {
            // you have permission go ahead
            initQRCodeReaderView()
        }
    }

    private fun showAlert() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage("App needs to access the Camera.")

        // Refusing here finishes the activity, so the login screen closes.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "DONT ALLOW") { dialog, which ->
            dialog.dismiss()
            finish()
        }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ALLOW") { dialog, which ->
            dialog.dismiss()
            ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION), MY_PERMISSIONS_REQUEST_CAMERA)
        }
        alertDialog.show()
    }

    /**
     * For each denied permission, the rationale dialog is shown again if Android still allows
     * asking; otherwise ALLOW_KEY is saved as true. The loop does not check which permission was
     * denied, so a permanently denied location permission also sets the flag. A grant does not
     * start the reader here; showQr has to be triggered again.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_CAMERA -> {
                for (i in permissions.indices) {
                    val permission = permissions[i]
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                        if (showRationale) {
                            showAlert()
                        } else {
                            // user denied flagging NEVER ASK AGAIN
                            saveToPreferences(this@LoginActivity, ALLOW_KEY, true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown once the never-ask-again flag is stored, because a permission request would then
     * return denied at once; the only way forward is the app details page.
     */
    private fun showSettingsAlert() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage("App needs to access the Camera.")

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "DONT ALLOW") { dialog, which ->
            dialog.dismiss()
        }

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SETTINGS") { dialog, which ->
            dialog.dismiss()
            startInstalledAppDetailsActivity(this@LoginActivity)
        }

        alertDialog.show()
    }

    /**
     * Posts the id and the Firebase token through RequestDataProvider.registerPush; the Boolean
     * result is not read, and success alone moves on.
     */
    fun registerPush(id: String, pushId: String) {
        myHttpClient = MyHttpClient()
        progressBar?.visibility = View.VISIBLE
        val requestDataModel = RequestDataProvider(this).registerPush(id, pushId)
        val type = object : TypeToken<ServerResponse<Boolean>>() {

        }.type
        myHttpClient?.post(this, requestDataModel.url, requestDataModel.params, object : ServerResponseHandler<Boolean?>(type) {
            override fun onServerSuccess(data: Boolean?) {
                // CLEAR_TASK with NEW_TASK makes SelectTank the root, so Back does not return to
                // login.
                if (!isStarting) {
                    isStarting = true
                    val intent = Intent(this@LoginActivity, SelectTank::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }

            override fun onServerFailure(message: String) {
                this@LoginActivity.setError(message)
            }

            override fun onDataError(message: String) {
                this@LoginActivity.setError(message)
            }

            override fun onConnectivityError(message: String) {
                this@LoginActivity.setError(message)
            }

            override fun onFinish() {
                super.onFinish()
                progressBar?.visibility = View.GONE
            }
        })
    }

    /**
     * Errors show as a long Snackbar anchored to root; if root is null nothing is shown.
     */
    internal fun setError(message: String) {
        root?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Only the first decode starts getLog; later frames are dropped until getLog's onFinish clears
     * isScanning.
     */
    override fun onQRCodeRead(text: String, points: Array<PointF>) {
        try {
            if (!isScanning) {
                isScanning = true
                getLog(text)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    /**
     * The camera is restarted on every resume, to pair with onPause. The Wi-Fi dialog appears when
     * no home SSID is known and none is already showing, which includes the first start right
     * after onCreate.
     */
    override fun onResume() {
        super.onResume()
        qrCodeReaderView?.startCamera()

        if (TextUtils.isEmpty(mySSID) && !isWifiShown) {
            showWifiDialog()
        }

    }

    override fun onPause() {
        super.onPause()
        qrCodeReaderView?.stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the runnable stops any pending retry. With handler set to null, a later
        // failure's postDelayed becomes a no-op through the safe call.
        handler?.removeCallbacks(runnable)
        handler = null
    }

    /**
     * Offers three paths: skip straight to scanning, record the current network as home and
     * register the device network, or open the system Wi-Fi settings.
     */
    private fun showWifiDialog() {
        val wifiDialog = AlertDialog.Builder(this)
        isWifiShown = true
        wifiDialog.setTitle("Wifi Alert")
                .setMessage("Please make sure you are connected to your home wifi.")
                .setNeutralButton("Skip") { dialog, id ->
                    showQr()
                    // Skipping leaves mySSID empty, so the next onResume shows this dialog again.
                    isWifiShown = false
                    dialog.cancel()
                }
                .setNegativeButton("Already Connected") { dialog, id ->
                    wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wifiInfo = wifiManager?.connectionInfo
                    if (wifiInfo?.supplicantState === SupplicantState.COMPLETED) {
                        mySSID = wifiInfo?.ssid?.replace("\"","")
                        getSharedPreferences("JArra", Context.MODE_PRIVATE).edit()
                                .putString("MY_SSID", mySSID).apply()
                    }

                    // WifiConfiguration expects ASCII SSID and key values wrapped in double
                    // quotes, so both are quoted before the network is added.
                    val conf = WifiConfiguration()
                    conf.SSID = "\"" + ssidJarra + "\""
                    conf.preSharedKey = "\"" + keyJarra + "\""
                    wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                    wifiManager?.addNetwork(conf)
                    isWifiShown = false
                    dialog.cancel()
                }
                .setPositiveButton("Let's Connect") { dialog, id ->
                    isWifiShown = false
                    // Opens the system Wi-Fi settings without setting mySSID, so on return
                    // onResume shows this dialog again.
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    dialog.cancel()
                }

        wifiDialog.show()
    }

    /**
     * Hides the keyboard, moves the phone from the device network back to the home network, then
     * starts the scanner.
     */
    private fun initQRCodeReaderView() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // wifiManager is assigned only by the "Already Connected" button; if it is still null,
        // wifiInfo is null and both network blocks below are skipped.
        wifiInfo = wifiManager?.connectionInfo
        var ssid = if (wifiInfo?.supplicantState === SupplicantState.COMPLETED) {
            wifiInfo?.ssid
        } else {
            ""
        }
        if (!TextUtils.isEmpty(ssid))
            ssid = ssid?.replace("\"","")
        // Example: connected to the device network with mySSID "Home": "jarra" differs from
        // "Home", so the saved device network is disconnected, removed and the configuration
        // saved.
        if (wifiInfo?.supplicantState === SupplicantState.COMPLETED && ssid != mySSID) {
            val list = wifiManager?.configuredNetworks
            if (list != null) {
                for (network in list) {
                    if (network.SSID.replace("\"","") == ssidJarra) {
                        wifiManager?.disconnect()
                        wifiManager?.removeNetwork(network.networkId)
                        wifiManager?.saveConfiguration()
                    }
                }
            }
        }

        // The same condition uses wifiInfo read before the removal above, so it is still met and
        // the saved home network is enabled and reconnected.
        if (wifiInfo?.supplicantState === SupplicantState.COMPLETED && ssid != mySSID) {
            val list = wifiManager?.configuredNetworks
            if (list != null) {
                for (network in list) {
                    // Saved SSIDs are quoted, so mySSID is wrapped in quotes to compare equal.
                    if (network.SSID != null && network.SSID == "\"" + mySSID + "\"") {
                        wifiManager?.enableNetwork(network.networkId, true)
                        wifiManager?.reconnect()
                        break
                    }
                }
            }
        }
        qrCodeReaderView?.visibility = View.VISIBLE
        linearLayout?.visibility = View.GONE
        Toast.makeText(this, "Please scan you QR code", Toast.LENGTH_SHORT).show()
        qrCodeReaderView?.setOnQRCodeReadListener(this)
        qrCodeReaderView?.setQRDecodingEnabled(true)
        // The camera refocuses every 2000 ms while scanning.
        qrCodeReaderView?.setAutofocusInterval(2000L)
        qrCodeReaderView?.setBackCamera()
        qrCodeReaderView?.startCamera()
    }

    /**
     * Reads mySSID and myKey when it runs, not when it is posted, so a retry uses the latest
     * values.
     */
    private val runnable = object : Runnable {
        override fun run() {
            sendJarraWifi(mySSID, myKey)
        }

    }

    /**
     * Disables setup and shows progress. If connected to some network other than the device's, it
     * enables the saved device network and reconnects.
     */
    private fun connectArduino() {
        setUp?.isEnabled = false
        progressBar?.visibility = View.VISIBLE
        wifiInfo = wifiManager?.connectionInfo
        var ssid = if (wifiInfo?.supplicantState === SupplicantState.COMPLETED) {
            wifiInfo?.ssid
        } else {
            ""
        }
        if (!TextUtils.isEmpty(ssid))
            ssid = ssid?.replace("\"","")
        if (wifiInfo?.supplicantState === SupplicantState.COMPLETED && ssid != ssidJarra) {
            val list = wifiManager?.configuredNetworks
            if (list != null) {
                for (network in list) {
                    if (network.SSID != null && network.SSID == "\"" + ssidJarra + "\"") {
                        wifiManager?.enableNetwork(network.networkId, true)
                        wifiManager?.reconnect()
                        break
                    }
                }
            }
        }
            // The request goes out at once, possibly before the switch to the device network
            // finishes; a failure then falls to the 4 s retry in sendJarraWifi.
            sendJarraWifi(mySSID, myKey)

    }

    /**
     * Camera permission bookkeeping is kept in its own "camera_pref" preferences file, apart from
     * "JArra".
     */
    companion object {
        const val MY_PERMISSIONS_REQUEST_CAMERA = 100
        const val ALLOW_KEY = "ALLOWED"
        private const val CAMERA_PREF = "camera_pref"

        /**
         * Save Boolean to sharedPreferences
         *
         * @param context    - Context
         * @param key        - sharedPreference key
         * @param allowed    - allowed Value
         */
        fun saveToPreferences(context: Context, key: String, allowed: Boolean?) {
            val myPrefs = context.getSharedPreferences(CAMERA_PREF, Context.MODE_PRIVATE)
            val prefsEditor = myPrefs.edit()
            // A null value is stored as false.
            prefsEditor.putBoolean(key, allowed ?: false)
            prefsEditor.apply()
        }

        /**
         * Get Boolean from sharedPreferences
         *
         * @param context - Context
         * @param key     - sharedPreference key
         * @return Boolean Value , return false if key not found
         */
        fun getFromPref(context: Context, key: String): Boolean? {
            val myPrefs = context.getSharedPreferences(CAMERA_PREF,
                    Context.MODE_PRIVATE)
            // Returns false when the key is missing; never null despite the nullable return type,
            // since getBoolean returns a primitive.
            return myPrefs.getBoolean(key, false)
        }

        /**
         * Opens this package's app details page. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
         * settings screen out of the back stack and recents; a null activity does nothing.
         */
        fun startInstalledAppDetailsActivity(context: Activity?) {
            if (context == null) {
                return
            }

            val i = Intent()
            i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            i.addCategory(Intent.CATEGORY_DEFAULT)
            i.data = Uri.parse("package:" + context.packageName)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(i)
        }
    }
}
