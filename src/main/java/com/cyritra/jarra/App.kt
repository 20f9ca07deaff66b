/*
 * Initializes Firebase once for the whole process when the application starts.
 */
package com.cyritra.jarra

import android.app.Application

import com.google.firebase.FirebaseApp

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
