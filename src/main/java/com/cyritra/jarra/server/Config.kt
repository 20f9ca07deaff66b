package com.cyritra.jarra.server

interface Config {
    companion object {

        val LOGIN_URL = "http://server.example/jarra/jarralogin.php"
        val GET_WEIGHT = "http://server.example/jarra/getLog.php"
        val ADD_PUSH_ID = "http://server.example/jarra/addPushId.php"
        val CLOSE_VALVE = "http://server.example/jarra/closeValve.php"
        val ADD_INITIAL_WEIGHT = "http://server.example/jarra/addInitialWeight.php"
        val LOGOUT = "http://server.example/jarra/logout.php"
        val SET_ACTIVE = "http://server.example/jarra/setActive.php"


        val RESPONSE = "code"
        val DATA = "data"
        val MSG = "msg"

    }
}
