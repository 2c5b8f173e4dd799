package com.briridor.common.internal.download

import okhttp3.Response
import okio.BufferedSource

/**
 * Immutable class encapsulating the output of a download. The [response] is the okhttp3
 * [Response] object that can be queried for HTTP response headers and other metadata.
 * Additionally, [source] is a [BufferedSource] to read the body of the response directly.
 * @property response the okhttp3 [Response] object
 * @property source the [BufferedSource] that will be used to read the body
 * @property expectedSize expected size of the source
 */
data class DownloadResponse(val response: Response, val source: BufferedSource, val expectedSize: Long)
