// Stand-in for the two servers outside this app, in one program: the Jarra backend (its PHP
// endpoints getLog, addPushId, addInitialWeight, closeValve and logout under /jarra/) and the
// Wi-Fi device's own web server at / (its set-up page, and ?ssid=…&pass=… to take the home
// network). The backend keeps its devices in a JSON file, one record a device id, read on each
// request and written back on each change. Start: StandInKt PORT DATA_FILE.
package com.cyritra.jarra.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandIn(port: Int, private val file: File) {

    private val gson = Gson()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The home network the device was last given. */
    var ssid: String? = null
        private set
    var pass: String? = null
        private set

    val address get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/jarra/") { backend(it) }
        server.createContext("/") { device(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun devices(): MutableMap<String, MutableMap<String, String>> =
        gson.fromJson(file.readText(), object : TypeToken<MutableMap<String, MutableMap<String, String>>>() {}.type)

    private fun backend(exchange: HttpExchange) {
        val params = form(exchange.requestBody.reader().readText())
        val endpoint = exchange.requestURI.path.removePrefix("/jarra/")
        val devices = devices()
        val device = devices[params["id"]]
        val change = CHANGES[endpoint]
        val reply = when {
            endpoint == "getLog.php" -> mapOf("code" to 1, "data" to device?.minus("push"))
            change == null -> return send(exchange, 404, "text/plain", "No such endpoint")
            device == null -> mapOf("code" to 0, "msg" to "Unknown device")
            else -> {
                device[change.first] = change.second?.let { params[it] } ?: ""
                file.writeText(gson.toJson(devices))
                mapOf("code" to 1, "data" to true)
            }
        }
        send(exchange, 200, "application/json", gson.toJson(reply))
    }

    private fun device(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery ?: "")
        if ("ssid" in query) {
            ssid = query["ssid"]
            pass = query["pass"]
            send(exchange, 200, "application/json", gson.toJson(mapOf("ssid" to ssid, "saved" to true)))
        } else {
            send(exchange, 200, "text/html", PAGE)
        }
    }

    private fun form(text: String) = text.split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Endpoint to the record's field it sets and the parameter that gives the value (none clears it). */
        private val CHANGES = mapOf(
            "addPushId.php" to ("push" to "push"),
            "addInitialWeight.php" to ("original_weight" to "weight"),
            "closeValve.php" to ("status" to "status"),
            "logout.php" to ("push" to null)
        )

        private const val PAGE = "<html><body><h3>Jarra device</h3><form action=\"/\">" +
            "<input name=\"ssid\" placeholder=\"Wi-Fi name\"><input name=\"pass\" type=\"password\" placeholder=\"Password\">" +
            "<button>Save</button></form></body></html>"
    }
}

fun main(args: Array<String>) {
    val standIn = StandIn(args[0].toInt(), File(args[1]))
    println("Backend and device stand-in at " + standIn.address)
}
