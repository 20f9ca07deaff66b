/*
 * Gives AsyncHttpClient a second name, MyHttpClient, in this package.
 */
package com.cyritra.jarra.server

import com.loopj.android.http.AsyncHttpClient

typealias MyHttpClient = AsyncHttpClient
