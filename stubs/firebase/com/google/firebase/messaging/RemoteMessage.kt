// Stand-in for Firebase's RemoteMessage (a Google push service, not served here).
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
