/*
 * Holds the endpoint addresses and reply key names in one companion object, and every server
 * address is built by appending a path to SERVER.
 */
package com.cyritra.jarra.server

interface Config {
    companion object {

        // Base addresses: the system properties "jarra.server" and "jarra.device" point them elsewhere.
        val SERVER: String get() = System.getProperty("jarra.server", "http://server.example")
        val DEVICE: String get() = System.getProperty("jarra.device", "http://192.168.4.1")

        /**
         * These are getters, so each read rebuilds the address and picks up a property changed
         * while the program runs.
         */
        val LOGIN_URL get() = SERVER + "/jarra/jarralogin.php"
        val GET_WEIGHT get() = SERVER + "/jarra/getLog.php"
        val ADD_PUSH_ID get() = SERVER + "/jarra/addPushId.php"
        val CLOSE_VALVE get() = SERVER + "/jarra/closeValve.php"
        val ADD_INITIAL_WEIGHT get() = SERVER + "/jarra/addInitialWeight.php"
        val LOGOUT get() = SERVER + "/jarra/logout.php"
        val SET_ACTIVE get() = SERVER + "/jarra/setActive.php"


        val RESPONSE = "code"
        val DATA = "data"
        val MSG = "msg"

    }
}
