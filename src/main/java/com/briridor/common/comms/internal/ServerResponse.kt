/*
 * Holds the outcome of one server call: the OkHttp response and body text, flags for clock trust,
 * cancellation, startup and success, an optional server error, timings defaulting to 0, and a
 * parsedResponse that can still be changed.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.data.ServerErrorResponse
import okhttp3.Response

data class ServerResponse(val response: Response?,
                          val responseBody: String?,
                          val untrustedClock: Boolean,
                          val cancelled: Boolean,
                          val notStartedUp: Boolean,
                          val requestOk: Boolean,
                          val serverError: ServerErrorResponse? = null,
                          val requestTime: Long = 0,
                          val responseTime: Long = 0,
                          val receiveTicks: Long = 0,
                          var parsedResponse: Any? = null)
