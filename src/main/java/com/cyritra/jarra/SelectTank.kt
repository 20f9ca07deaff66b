/*
 * Screen where the user picks one of four tank images. Each image sends a fixed value string to
 * the server. sendOriginalValue builds the request through RequestDataProvider.sendWeight, posts
 * it with MyHttpClient, and parses the reply as ServerResponse<Boolean?>. If the reply succeeds,
 * the value is stored in the "H" preferences and MainActivity replaces the whole task. If the
 * request fails in any of the three failure kinds, a Snackbar shows the message and the screen
 * stays open.
 */
package com.cyritra.jarra

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.gson.reflect.TypeToken
import com.cyritra.jarra.server.MyHttpClient
import com.cyritra.jarra.server.RequestDataProvider
import com.cyritra.jarra.server.ServerResponse
import com.cyritra.jarra.server.ServerResponseHandler

import org.json.JSONException
import java.io.UnsupportedEncodingException

class SelectTank : AppCompatActivity(), View.OnClickListener {

    private var one: ImageView? = null

    private var two: ImageView? = null

    private var three: ImageView? = null

    private var four: ImageView? = null

    private var root: LinearLayout? = null

    /**
     * Holds the string of the most recently tapped image and is overwritten on every tap.
     */
    private var value: String? = null

    private var myHttpClient: MyHttpClient? = null

    /**
     * Opened on the "H" preferences file, which is separate from the "JArra" file the other
     * screens use.
     */
    internal var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_tank_activity)
        one = findViewById(R.id.one)
        two = findViewById(R.id.two)
        three = findViewById(R.id.three)
        four = findViewById(R.id.four)
        root = findViewById(R.id.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)

        one?.setOnClickListener(this)
        two?.setOnClickListener(this)
        three?.setOnClickListener(this)
        four?.setOnClickListener(this)

        sharedPref = this.getSharedPreferences(
            "H", Context.MODE_PRIVATE)
    }

    /**
     * Each id maps to a fixed string: one → "16", two → "14", three → "24", four → "68". Taps on
     * any other view are ignored.
     */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.one -> {
                value = "16"
                // JSON and encoding exceptions thrown while building or sending the request are
                // only printed, so the user sees no feedback for them.
                try {
                    sendOriginalValue(value)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            R.id.two -> {
                value = "14"
                try {
                    sendOriginalValue(value)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            R.id.three -> {
                value = "24"
                try {
                    sendOriginalValue(value)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            R.id.four -> {
                value = "68"

                try {
                    sendOriginalValue(value)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Makes a new client on each call, and the request model supplies both the target url and the
     * params.
     */
    private fun sendOriginalValue(v: String?) {
        myHttpClient = MyHttpClient()
        val requestDataProvider = RequestDataProvider(this)
        val requestModel = requestDataProvider.sendWeight(v)

        // The anonymous TypeToken subclass keeps the generic type ServerResponse<Boolean?> at
        // runtime so Gson can deserialize the reply into it.
        val type = object : TypeToken<ServerResponse<Boolean?>?>() {

        }.type

        myHttpClient?.post(this,
            requestModel.url,
            requestModel.params,
            object : ServerResponseHandler<Boolean?>(type) {
                // Any success callback continues, and the Boolean payload is not read. The chosen
                // value is saved under "Jarra" in "H".
                override fun onServerSuccess(data: Boolean?) {
                    sharedPref?.edit()?.putString("Jarra", v)?.apply()
                    val intent = Intent(this@SelectTank,MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                    // MainActivity does not return to tank selection.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }

                // Server, data and connectivity failures are all reported the same way.
                override fun onServerFailure(message: String) {
                    setError(message)
                }

                override fun onDataError(message: String) {
                    setError(message)
                }

                override fun onConnectivityError(message: String) {
                    setError(message)
                }
            })
    }

    /**
     * Does nothing if the root layout was not found.
     */
    private fun setError(message: String) {
        root?.run {
            Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
        }
    }
}
