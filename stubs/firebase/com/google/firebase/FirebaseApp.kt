// Stand-in for Firebase's FirebaseApp (a Google push service, not served here): it only keeps the
// application context for the other Firebase stand-ins.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {

    companion object {
        private var app: FirebaseApp? = null

        /**
         * Unlike Firebase, never null: no options are read from resources.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp(context.applicationContext).also { app = it }

        @JvmStatic
        fun getInstance(): FirebaseApp = app ?: throw IllegalStateException("FirebaseApp is not initialized")
    }
}
