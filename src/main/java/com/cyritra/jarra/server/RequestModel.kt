/*
 * Pairs one request's address with its form parameters.
 */
package com.cyritra.jarra.server

import com.loopj.android.http.RequestParams

class RequestModel(val url: String, val params: RequestParams)
