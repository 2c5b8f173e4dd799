/*
 * Holds what openConnection produced: status, optional body source, connection, errorCode and
 * final URL.
 */
package com.briridor.common.manifestparsing

import java.net.HttpURLConnection
import java.net.URL
import okio.BufferedSource

data class ParserConnection(val responseCode: Int, val source:BufferedSource?, val httpConnection: HttpURLConnection?, val errorCode: Int, val connectedURL: URL?)
