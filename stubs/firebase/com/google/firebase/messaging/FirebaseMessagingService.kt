// Stand-in for Firebase's FirebaseMessagingService (a Google push service, not served here): the
// push service would call onMessageReceived for each message; here a caller hands it one.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
