// Stand-in for Firebase's FirebaseInstanceId (a Google push service, not served here): the push
// token is a random id made once per install and kept in the app's preferences.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * Unlike Firebase, which gets the token from its servers, this task is already complete.
     */
    val instanceId: Task<InstanceIdResult>
        get() {
            val prefs = FirebaseApp.getInstance().context.getSharedPreferences("firebase.iid", 0)
            val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).apply()
            }
            return Tasks.forResult(InstanceIdResult(token))
        }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
