/*
 * Splash screen that waits 1.5 seconds and then replaces itself with the screen chosen from saved
 * preferences. It colours the status bar on Lollipop and later. The delayed runnable is removed in
 * onDestroy, so leaving the splash early cancels the navigation.
 */
package com.cyritra.jarra

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // statusBarColor exists only from API 21, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }
        handler = Handler()
        handler?.postDelayed(runnable, 1500)
    }

    private val runnable = Runnable {
        // A missing or empty "id" in "JArra" preferences goes to ConnectToArduino until "arduino" is
        // "true", then to LoginActivity; otherwise MainActivity.
        val prefs = getSharedPreferences("JArra", Context.MODE_PRIVATE)
        val token = prefs.getString("id", "")
        if (token != null && token.isNotEmpty()) {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes the splash from the back stack, so Back cannot
            // return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            val next = if (prefs.getString("arduino", "") == "true") LoginActivity::class.java else ConnectToArduino::class.java
            val intent = Intent(this, next)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the pending runnable would still start the next screen after the splash
        // had been closed.
        handler?.removeCallbacks(runnable)
    }

}
