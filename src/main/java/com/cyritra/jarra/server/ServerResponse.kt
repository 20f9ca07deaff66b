/*
 * Holds one decoded reply, and is generic so that Gson builds data as the type each call expects.
 */
package com.cyritra.jarra.server

/**
 * The backend's reply: keys Config.RESPONSE, Config.DATA and Config.MSG; code 1 is success.
 */
class ServerResponse<T> {
    var code: Int = 0
    var data: T? = null
    var msg: String? = null
}
