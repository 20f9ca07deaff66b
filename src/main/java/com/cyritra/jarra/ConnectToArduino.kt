/*
 * Onboarding screen for linking the Jarra device: a WebView shows the device page, a refresh
 * button reloads it, and a tutorial slideshow opens on start and from the menu. The proceed button
 * works as a two-step gate: the first tap only shows an alert, and a later tap records the
 * "arduino" flag and opens LoginActivity. SplashActivity reads that same flag in the "JArra"
 * preferences to skip this screen on later launches. The state lives in two booleans: dialogShown
 * for the proceed gate and redirect for the one-time refresh.
 */
package com.cyritra.jarra

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebViewClient
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar

import com.cyritra.jarra.server.Config
import com.daimajia.slider.library.Indicators.PagerIndicator
import com.daimajia.slider.library.SliderLayout
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.daimajia.slider.library.SliderTypes.TextSliderView

class ConnectToArduino : AppCompatActivity(), BaseSliderView.OnSliderClickListener {

    private var proceed: Button? = null

    private var refresh: Button? = null

    private var progressBar: ProgressBar? = null

    private var webView: WebView? = null

    /**
     * Starts true and is cleared on the first refresh tap, so the refresh button acts at most once
     * per activity instance.
     */
    private var redirect = true

    private val handler = Handler()

    private var slider: SliderLayout? = null

    /**
     * Set when the proceed alert first appears; after that, proceed taps skip the alert and
     * navigate.
     */
    private var dialogShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.arduino_connect)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.webView)
        proceed = findViewById(R.id.proceed)
        refresh = findViewById(R.id.refresh)

        webView?.settings?.javaScriptEnabled = true

        showTutorial()

        // The alert's button only dismisses it; navigation happens on the next tap of proceed,
        // because dialogShown is already true by then.
        proceed?.setOnClickListener {
            if (!dialogShown) {
                dialogShown = true
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                    .setTitle("Alert")
                    .setMessage(
                        "If you have configured your Jarra device with " +
                                "your wifi," +
                                " then please proceed to the next step"
                    )
                    .setPositiveButton("Proceed") { di, which -> di.dismiss() }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            } else {
                // Writing "arduino" = "true" makes SplashActivity send later launches without an
                // "id" to LoginActivity instead of back here.
                getSharedPreferences("JArra", Context.MODE_PRIVATE)
                    .edit()
                    .putString("arduino", "true")
                    .apply()
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webView?.webViewClient = WebViewClient()
        progressBar?.visibility = View.GONE
        webView?.loadUrl(Config.DEVICE)

        refresh?.setOnClickListener {
            if (redirect) {
                progressBar?.visibility = View.VISIBLE
                // The bar is hidden again by the runnable after 5 ms, whatever the state of the
                // reload, so it only flashes.
                handler.postDelayed(runnable, 5)
                redirect = false
                webView?.reload()
            }
        }
    }

    /**
     * Posted from the refresh handler; the let skips the work if the progress bar was never found.
     */
    private val runnable = Runnable {
        progressBar?.let {
            it.visibility = View.GONE
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.connect, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Reopens the slideshow; each call builds a new dialog and slider.
            R.id.tutorial -> {
                showTutorial()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds a fresh Dialog holding a slider of bundled drawables. The LinkedHashMap keeps
     * insertion order, so slides appear from key "1" to "10" as written, and there is no "6". Each
     * key becomes the slide description and its bundle's "extra" value. Auto-cycling is stopped,
     * so the user swipes manually, starting at position 0.
     */
    private fun showTutorial() {
        val context = this
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog)
        slider = dialog.findViewById(R.id.slider)
        slider?.setCustomIndicator(dialog.findViewById<PagerIndicator>(R.id.custom_indicator))
        val file_maps = LinkedHashMap<String, String>()
        // Each entry points at a drawable through an android.resource URI built from the package
        // name and the resource id.
        file_maps["1"] = "android.resource://com.cyritra.jarra/" + R.drawable.p2
        file_maps["2"] = "android.resource://com.cyritra.jarra/" + R.drawable.p6
        file_maps["3"] = "android.resource://com.cyritra.jarra/" + R.drawable.p7
        file_maps["4"] = "android.resource://com.cyritra.jarra/" + R.drawable.p8
        file_maps["5"] = "android.resource://com.cyritra.jarra/" + R.drawable.p9
        file_maps["7"] = "android.resource://com.cyritra.jarra/" + R.drawable.p10
        file_maps["8"] = "android.resource://com.cyritra.jarra/" + R.drawable.p3
        file_maps["9"] = "android.resource://com.cyritra.jarra/" + R.drawable.p4
        file_maps["10"] = "android.resource://com.cyritra.jarra/" + R.drawable.p5


        for (name in file_maps.keys) {
            val textSliderView = TextSliderView(context)
            textSliderView.description(name)
                .image(file_maps[name])
                .setScaleType(BaseSliderView.ScaleType.Fit)
                .setOnSliderClickListener(this)
            textSliderView.bundle(Bundle())
            textSliderView.bundle.putString("extra", name)

            slider?.addSlider(textSliderView)
        }

        slider?.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom)
        slider?.stopAutoCycle()
        slider?.currentPosition = 0

        dialog.show()

    }

    /**
     * Slides register this activity as their click listener, but a click does nothing.
     */
    override fun onSliderClick(slider: BaseSliderView) {
    }
}
