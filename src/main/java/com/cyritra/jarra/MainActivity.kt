/*
 * Shows the live state of a gas cylinder for the id saved in preferences. It polls the server
 * through getLog: once at start, again 5 seconds later, then every 5 seconds after each run. Each
 * Weight reply becomes remaining kilograms, a clamped percentage, a cylinder picture, a valve
 * picture and a leak message. One lazily created MyHttpClient serves getLog, closeValve and
 * logout. Any failure is shown as a Snackbar on root. onDestroy must cancel the requests and
 * remove the runnable to end the polling loop.
 */
package com.cyritra.jarra

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.cyritra.jarra.server.MyHttpClient
import com.cyritra.jarra.server.RequestDataProvider
import com.cyritra.jarra.server.ServerResponse
import com.cyritra.jarra.server.ServerResponseHandler
import com.cyritra.jarra.server.Weight

import java.text.DecimalFormat
import java.util.ArrayList

import org.json.JSONException
import java.io.UnsupportedEncodingException

class MainActivity : AppCompatActivity() {

    private var jarra: ImageView? = null
    /**
     * Read once in onCreate and then used by the poller and the valve click; a refresh or a return
     * from SelectTank does not change it.
     */
    private var id: String? = ""
    private var value: TextView? = null
    private var gas: TextView? = null
    private var gasImage: ImageView? = null
    private var myHttpClient: MyHttpClient? = null
    private var prefs: SharedPreferences? = null
    private var progressBar: ProgressBar? = null
    private var root: LinearLayout? = null
    private var statusImage: ImageView? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * runnable runs on the main thread.
     */
    private val handler = Handler()
    private var tankIds: ArrayList<String>? = null
    /**
     * Preferences file "H"; getLog reads its "Jarra" key to decide whether to rewrite the value
     * text.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * The runnable re-posts itself after each run, and the exceptions are caught, so one post
     * starts a loop that only removeCallbacks in onDestroy stops.
     */
    private val runnable = object : Runnable {
        override fun run() {
            try {
                getLog(id)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            handler.postDelayed(this, 5000)
        }
    }
    /**
     * This is kept between replies, so when a reply carries an empty or "0" weight the picture is
     * still chosen from the previous percentage (0.0 at first).
     */
    private var jarraPercentage: Double = 0.0
    /**
     * The amount subtracted from the raw reading, chosen from original_weight in getLog.
     */
    private var deductValue: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        jarra = findViewById(R.id.jarra)
        value = findViewById(R.id.value)
        gas = findViewById(R.id.gas)
        root = findViewById(R.id.root)
        gasImage = findViewById(R.id.gas_image)
        statusImage = findViewById(R.id.statusImage)
        // Preferences file "JArra" holds the id; logout clears it.
        prefs = getSharedPreferences("JArra", Context.MODE_PRIVATE)
        id = prefs?.getString("id", "")
        progressBar = findViewById(R.id.progressBar)
        // Stays visible until onFinish of this first getLog hides it.
        progressBar?.visibility = View.VISIBLE
        try {
            getLog(id)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        sharedPreferences = getSharedPreferences("H", MODE_PRIVATE)
        // A click always sends status "0" with the id from onCreate. Its success callback is
        // empty, so the valve picture changes only when a later poll reports the new status.
        statusImage?.setOnClickListener {
            try {
                closeValve("0", id)
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        // This first delayed run starts the 5-second polling loop.
        handler.postDelayed(runnable, 5000)
    }

    fun getLog(id: String?) {
        // One client serves every request, so onDestroy cancels all of them.
        myHttpClient = myHttpClient ?: MyHttpClient()
        val requestModel = RequestDataProvider(this).getLog(id)
        // The anonymous TypeToken subclass keeps the full generic type ServerResponse<Weight>,
        // which a plain class literal would lose, so the handler knows what to parse.
        val type = object : TypeToken<ServerResponse<Weight>>() {

        }.type
        myHttpClient?.post(requestModel.url, requestModel.params, object : ServerResponseHandler<Weight>(type) {
            override fun onConnectivityError(message: String) {
                setError(message)
            }

            override fun onDataError(message: String) {
                setError(message)
            }

            override fun onServerFailure(message: String) {
                setError(message)
            }

            override fun onServerSuccess(data: Weight) {
                Log.e("weight", data.weight)
                // An empty status leaves the valve picture as it was. "0" shows the closed valve,
                // and any other value shows the open one.
                if (!TextUtils.isEmpty(data.status)) {
                    if (data.status == "0")
                        statusImage?.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.valve_closed))
                    else
                        statusImage?.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.valve_open))
                }
                if (!TextUtils.isEmpty(data.weight) && data.weight != "0") {
                    // Deduction by original_weight: "14" gives 14, "19" gives 11, "26" gives 14,
                    // and any other value, "16" included, gives 33.
                    deductValue = if (data.original_weight == "14")
                        14.0
                    else if (data.original_weight == "19")
                        11.0
                    else if (data.original_weight == "26")
                        14.0
                    else
                        33.0

                    // Example: a reading of 20 with a deduction of 14 leaves 6 kg, and
                    // 6 / 12.5 * 100 gives 48%.
                    var remainingGas = data.weight.toDouble() - deductValue
                    // The divisor 12.5 is the same for every cylinder kind. For example, a reading
                    // of 30 with a deduction of 14 gives 16 / 12.5 * 100 = 128, which the next
                    // checks clamp to 100.
                    jarraPercentage = remainingGas / 12.5 * 100
                    if (jarraPercentage < 0.0) {
                        jarraPercentage = 0.0
                    }
                    if (jarraPercentage > 100) {
                        jarraPercentage = 100.0
                    }
                    // Cuts to two decimals without rounding: 48.567 becomes 4856, then 48.56.
                    jarraPercentage = (jarraPercentage * 100).toInt() / 100.0
                    // The text is rewritten only when the stored "Jarra" string differs from the
                    // whole-number part of the weight. A reading of 20.7 is compared as "20", and
                    // the default "" never matches.
                    if (sharedPreferences?.getString("Jarra", "") != data.weight.toDouble().toInt().toString()) {
                        // With weight 20 and original 26, the divisor is 26 - 2000 = -1974, so the
                        // ratio is negative and the else branch runs. A zero divisor gives
                        // Infinity, which shows "100%".
                        if (data.weight.toDouble() / (data.original_weight.toDouble() - data.weight.toDouble() * 100) > 100) {
                            value?.text = "100%"
                        } else {
                            // The kilograms are clamped here, after the percentage has already
                            // been computed from the unclamped value.
                            if (remainingGas < 0.0) remainingGas = 0.0
                            // "##.##" prints at most two decimals and drops trailing zeros, so 6.0
                            // gives "6 Kg\n48.0%" and the Double percentage always shows a decimal
                            // point.
                            value?.text = DecimalFormat("##.##").format(remainingGas) +
                                    " Kg\n" + jarraPercentage + "%"
                        }
                    }
                } else {
                    value?.text = "0%"
                }
                // The picture set follows original_weight: "14" and "26" use j1–j9, "16" uses g6,
                // and anything else, "19" included, uses g35. Exactly 0 gives the emptiest
                // picture, each upper bound is inclusive, and above 90 gives the fullest. For
                // example, 48% gives j5.
                if (data.original_weight == "14" || data.original_weight == "26") {
                    if (jarraPercentage == 0.0)
                        jarra?.setImageResource(R.drawable.j9)
                    else if (jarraPercentage > 0 && jarraPercentage <= 15)
                        jarra?.setImageResource(R.drawable.j8)
                    else if (jarraPercentage > 15 && jarraPercentage <= 25)
                        jarra?.setImageResource(R.drawable.j7)
                    else if (jarraPercentage > 25 && jarraPercentage <= 40)
                        jarra?.setImageResource(R.drawable.j6)
                    else if (jarraPercentage > 40 && jarraPercentage <= 55)
                        jarra?.setImageResource(R.drawable.j5)
                    else if (jarraPercentage > 55 && jarraPercentage <= 70)
                        jarra?.setImageResource(R.drawable.j4)
                    else if (jarraPercentage > 70 && jarraPercentage <= 80)
                        jarra?.setImageResource(R.drawable.j3)
                    else if (jarraPercentage > 80 && jarraPercentage <= 90)
                        jarra?.setImageResource(R.drawable.j2)
                    else
                        jarra?.setImageResource(R.drawable.j1)
                } else if (data.original_weight == "16") {
                    // Both the 40–55 and 55–70 ranges show g6_3.
                    if (jarraPercentage == 0.0)
                        jarra?.setImageResource(R.drawable.g6_6)
                    else if (jarraPercentage > 0 && jarraPercentage <= 15)
                        jarra?.setImageResource(R.drawable.g6_5)
                    else if (jarraPercentage > 15 && jarraPercentage <= 40)
                        jarra?.setImageResource(R.drawable.g6_4)
                    else if (jarraPercentage > 40 && jarraPercentage <= 55)
                        jarra?.setImageResource(R.drawable.g6_3)
                    else if (jarraPercentage > 55 && jarraPercentage <= 70)
                        jarra?.setImageResource(R.drawable.g6_3)
                    else if (jarraPercentage > 70 && jarraPercentage <= 90)
                        jarra?.setImageResource(R.drawable.g6_2)
                    else
                        jarra?.setImageResource(R.drawable.g6_1)
                } else {
                    if (jarraPercentage == 0.0)
                        jarra?.setImageResource(R.drawable.g35_7)
                    else if (jarraPercentage > 0 && jarraPercentage <= 15)
                        jarra?.setImageResource(R.drawable.g35_6)
                    else if (jarraPercentage > 15 && jarraPercentage <= 25)
                        jarra?.setImageResource(R.drawable.g35_5)
                    else if (jarraPercentage > 25 && jarraPercentage <= 40)
                        jarra?.setImageResource(R.drawable.g35_4)
                    else if (jarraPercentage > 40 && jarraPercentage <= 55)
                        jarra?.setImageResource(R.drawable.g35_3)
                    else if (jarraPercentage > 55 && jarraPercentage <= 70)
                        jarra?.setImageResource(R.drawable.g35_2)
                    else if (jarraPercentage > 70 && jarraPercentage <= 90)
                        jarra?.setImageResource(R.drawable.g35_1)
                    else
                        jarra?.setImageResource(R.drawable.g35_0)
                }
                // Only the exact string "1" counts as a leak; any other value, empty included,
                // shows the no-leak message.
                if (data.gas == "1") {
                    gas?.text = "There is a gas leak in your house."
                    gasImage?.setImageResource(R.drawable.leak)
                } else {
                    gas?.text = "There is no gas leak in your house."
                    gasImage?.setImageResource(R.drawable.no_leak)
                }
            }

            override fun onFinish() {
                super.onFinish()
                // Hides the spinner shown by onCreate or refresh; periodic polls never show it.
                progressBar?.visibility = View.GONE
            }
        })
    }

    /**
     * The status is passed through unchanged; the only caller sends "0".
     */
    private fun closeValve(status: String, id: String?) {
        myHttpClient = myHttpClient ?: MyHttpClient()
        val requestModel = RequestDataProvider(this).closeValve(status, id)
        val type = object : TypeToken<ServerResponse<Boolean>>() {

        }.type
        // Unlike getLog and logout, this call also passes the activity to post.
        myHttpClient?.post(this@MainActivity, requestModel.url, requestModel.params, object : ServerResponseHandler<Boolean>(type) {
            override fun onConnectivityError(message: String) {
                setError(message)
            }

            override fun onDataError(message: String) {
                setError(message)
            }

            override fun onServerFailure(message: String) {
                setError(message)
            }

            override fun onServerSuccess(data: Boolean?) {

            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                // From Lollipop on, the dialog uses the Material light dialog theme.
                val alert = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder(this@MainActivity, android.R.style.Theme_Material_Light_Dialog)
                } else {
                    AlertDialog.Builder(this@MainActivity)
                }
                alert.setTitle("Logout")
                        .setMessage("Are you sure you want to log out of Jarra?")
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            try {
                                // Reads the id fresh from preferences rather than using the field.
                                logout(prefs?.getString("id", ""))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                        }
                        .setNegativeButton(android.R.string.no) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()
            }
            R.id.refresh -> {
                // This local id shadows the field; the refreshed id is not stored, so the poller
                // keeps using the one from onCreate.
                val id = prefs?.getString("id", "")
                progressBar?.visibility = View.VISIBLE
                try {
                    getLog(id)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            R.id.tank -> {
                // This activity stays open underneath. Since the id is read only in onCreate, a
                // tank chosen there does not reach the poller.
                startActivity(Intent(this@MainActivity, SelectTank::class.java))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks logout, refresh and tank as handled; other items go to the
        // superclass.
        return true
    }

    /**
     * If root is null the message is dropped silently.
     */
    private fun setError(message: String) {
        root?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without these two calls the queued runnable would keep polling and keep the destroyed
        // activity referenced.
        myHttpClient?.cancelAllRequests(true)
        handler.removeCallbacks(runnable)
    }

    private fun logout(id: String?) {
        myHttpClient = myHttpClient ?: MyHttpClient()
        val requestModel = RequestDataProvider(this).logout(id)
        val type = object : TypeToken<ServerResponse<Boolean>>() {

        }.type
        myHttpClient?.post(requestModel.url, requestModel.params, object : ServerResponseHandler<Boolean>(type) {
            override fun onConnectivityError(message: String) {
                setError(message)
            }

            override fun onDataError(message: String) {
                setError(message)
            }

            override fun onServerFailure(message: String) {
                setError(message)
            }

            override fun onServerSuccess(data: Boolean?) {
                // Each edit is applied separately: the file is cleared first, then "id" and
                // "arduino" are written back as empty strings.
                prefs?.edit()?.clear()?.apply()
                prefs?.edit()?.putString("id", "")?.apply()
                prefs?.edit()?.putString("arduino", "")?.apply()
                val intent = Intent(this@MainActivity, SplashActivity::class.java)
                // Together with NEW_TASK this empties the back stack, so Back cannot return to
                // this screen after logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }

            override fun onFinish() {
                super.onFinish()
                // logout never shows the spinner, so this only hides one left visible by an
                // unfinished getLog.
                progressBar?.visibility = View.GONE
            }
        })
    }
}
