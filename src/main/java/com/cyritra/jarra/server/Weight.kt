/*
 * Fields match getLog's JSON keys, so Gson fills them by name.
 */
package com.cyritra.jarra.server

/**
 * One getLog reading of the device.
 */
class Weight {
    var weight: String = ""
    var original_weight: String = ""
    var status: String = ""
    var gas: String = ""
}
