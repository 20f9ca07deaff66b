// Stand-in for Firebase's InstanceIdResult (a Google push service, not served here).
package com.google.firebase.iid

/**
 * Unlike Firebase's interface, it has no id.
 */
class InstanceIdResult(val token: String)
