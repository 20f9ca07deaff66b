/*
 * Builds RequestModel objects, each pairing an endpoint address from Config with loopj
 * RequestParams for one server action. Every method stands alone: it fills form fields from its
 * arguments and returns the model without sending anything. Only sendWeight uses the Context,
 * taking the user id from shared preferences. sendWifi instead targets the device address and
 * carries its values in the query string.
 */
package com.cyritra.jarra.server

import android.content.Context
import com.loopj.android.http.RequestParams

class RequestDataProvider(protected var mContext: Context) {

    fun login(username: String, password: String): RequestModel {
        val params = RequestParams()
        params.put("email", username)
        params.put("password", password)
        val url = Config.LOGIN_URL
        return RequestModel(url, params)
    }


    fun registerPush(id: String, push: String): RequestModel {
        val params = RequestParams()
        params.put("id", id)
        params.put("push", push)
        params.put("type", "0")
        val url = Config.ADD_PUSH_ID
        return RequestModel(url, params)
    }

    fun closeValve(value: String, id: String?): RequestModel {
        val params = RequestParams()
        params.put("id", id)
        params.put("status", value)
        val url = Config.CLOSE_VALVE
        return RequestModel(url, params)
    }

    fun sendWeight(value: String?): RequestModel {
        // The id comes from the private "JArra" preferences, not from a caller. If none is stored,
        // the weight still goes out with an empty id.
        val pref = mContext.getSharedPreferences("JArra", Context.MODE_PRIVATE)
        val id = pref.getString("id", "")
        val params = RequestParams()
        params.put("id", id)
        params.put("weight", value)
        val url = Config.ADD_INITIAL_WEIGHT
        return RequestModel(url, params)
    }


    /**
     * Unlike the other methods, the values travel inside the address itself and params stays
     * empty. The base is DEVICE rather than SERVER.
     */
    fun sendWifi(wif: String, key: String): RequestModel {
        val params = RequestParams()
        // Quotes around the SSID are stripped before it goes into the query
        val str = Config.DEVICE + "/a?ssid=" + wif.replace("\"", "") + "&pass=" + key
        return RequestModel(str, params)
    }

    fun getLog(id: String?): RequestModel {
        val params = RequestParams()
        params.put("id", id)
        val url = Config.GET_WEIGHT
        return RequestModel(url, params)
    }

    /**
     * Uses the same endpoint as getLog but puts the whole list under the single "id" key.
     */
    fun getLogNew(id: ArrayList<String>): RequestModel {
        val params = RequestParams()
        params.put("id", id)
        val url = Config.GET_WEIGHT
        return RequestModel(url, params)
    }

    fun setActive(id: String?): RequestModel {
        val params = RequestParams()
        params.put("id", id)
        // The flag is fixed at "1", so this method can only activate.
        params.put("active", "1")
        val url = Config.SET_ACTIVE
        return RequestModel(url, params)
    }

    fun logout(id: String?): RequestModel {
        val params = RequestParams()
        params.put("id", id)
        val url = Config.LOGOUT
        return RequestModel(url, params)
    }


}
