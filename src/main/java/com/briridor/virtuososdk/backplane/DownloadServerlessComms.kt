/*
 * Builds ServerResponse objects locally, with no network call, for license-key mode. Each has HTTP
 * 200, requestOk true and an error object with code 0 and "success", which is exactly the check
 * DownloadServerComms uses to treat a call as accepted.
 */
package com.briridor.virtuososdk.backplane

import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.backplane.data.AssetDownloadInfoData
import com.briridor.virtuososdk.backplane.data.AssetDownloadsPerDevice
import com.briridor.virtuososdk.backplane.data.DownloadInfoData
import com.briridor.virtuososdk.backplane.data.DownloadStartResponse
import com.briridor.virtuososdk.backplane.data.DownloadsPerDevice

import java.net.HttpURLConnection
import java.util.Collections

internal object DownloadServerlessComms {

    fun createDummyPermissionResponse() : ServerResponse {
        // The header is stamped with the current time and carries code 0 with "success".
        val header = ResponseHeader(System.currentTimeMillis(), 0, "success", "")
        // Uses a single device entry with a fixed id and fixed counts, wrapped as a one-element
        // list.
        val adi = AssetDownloadsPerDevice("InternalDeviceId",1,0,1)
        val assetDownloadInfo = AssetDownloadInfoData(1, Collections.singletonList(adi))
        val dev = DownloadsPerDevice("InternalDeviceId",1)
        val devDownloadInfo = DownloadInfoData(1, Collections.singletonList(dev))

        // Converted to JSON below, and that JSON becomes the second constructor argument, the
        // field the real server reply would fill.
        val payload = DownloadStartResponse(header, true, -1L, Long.MAX_VALUE, -1L, assetDownloadInfo, devDownloadInfo)
        val responseJson = DownloadStartResponse.jsonFromResponse(payload)
        val time: Long = System.currentTimeMillis()
        // OkHttp's Response.Builder requires a request, a protocol and a message before build(),
        // so a request URL is supplied even though nothing is sent.
        val mockResponse: okhttp3.Response = okhttp3.Response.Builder()
                .code(HttpURLConnection.HTTP_OK)
                .request(okhttp3.Request.Builder().url("https://dummy.com").build())
                .protocol(okhttp3.Protocol.HTTP_1_1)
                .message("OK")
                .body(null)
                .build()
        val error = ServerErrorResponse.buildErrorResponse(0, "success", 200)
        // All three timing fields share one timestamp, and the flags say the clock is trusted and
        // the request was neither cancelled nor blocked by startup.
        return ServerResponse(mockResponse, responseJson, false, false, false, true, error, time, time, time)
    }

    fun createSimpleSuccessResponse() : ServerResponse {
        val time: Long = System.currentTimeMillis()
        val mockResponse: okhttp3.Response = okhttp3.Response.Builder()
            .code(HttpURLConnection.HTTP_OK)
            .request(okhttp3.Request.Builder().url("https://dummy.com").build())
            .protocol(okhttp3.Protocol.HTTP_1_1)
            .message("OK")
            .body(null)
            .build()
        val error = ServerErrorResponse.buildErrorResponse(0, "success", 200)
        // Same shape as above but with a null second argument, because callers of this response
        // only check requestOk and the error code.
        return ServerResponse(mockResponse, null, false, false, false, true, error, time, time, time)
    }
}
