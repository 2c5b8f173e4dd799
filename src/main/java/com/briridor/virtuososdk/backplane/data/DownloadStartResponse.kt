package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.utility.Logger
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * Response to a download start request. It holds response info (time, errors, etc)
 * as well as account level download information, asset download information and limits.
 */
@JsonClass(generateAdapter = true)
data class DownloadStartResponse(
        @Json(name = "response_header")
        val header: ResponseHeader,
        @Json(name = "download_allowed")
        val downloadAllowed: Boolean,
        @Json(name = "account_max")
        val accountMax: Long,
        @Json(name = "asset_max")
        val assetMax: Long,
        @Json(name = "copies_max")
        val copiesMax: Long,
        @Json(name = "asset")
        val asset: AssetDownloadInfoData,
        @Json(name = "account")
        val account: DownloadInfoData
) {
    companion object {
        /**
         * The adapter is built once, on first use. Kotlin's default lazy is synchronized, so
         * concurrent first calls share one adapter.
         */
        private val lazyAdapter = lazy { createAdapter() }

        private val adapter
            get() = lazyAdapter.value

        /**
         * Return [DownloadStartResponse] from the string
         * @param json a string containing JSON representation
         * @return DownloadStartResponse?
         * @throws IllegalArgumentException if the json is invalid.
         */
        fun responseFromJson(json: String): DownloadStartResponse? {
            // Any failure, including a missing or null required field, comes out as
            // IllegalArgumentException carrying only the original message.
            return  try {
                adapter.fromJson(json)
            } catch (e: Exception) {
                Logger.d(e)
                throw IllegalArgumentException("Invalid json in server response: ${e.message}")
            }
        }

        /**
         * Returns the JSON representation of this class
         * @param response DownloadStartResponse
         * @return json a string containing JSON representation of the response
         */
        fun jsonFromResponse(response: DownloadStartResponse): String {
            // Unlike responseFromJson, errors raised while writing are not wrapped.
            return adapter.toJson(response)
        }

        /**
         * Returns the JSON representation of this class based on a minimum of response code
         * @param accountTotal Int
         * @param backplaneResponseCode Int
         * @param assetTotal Int
         * @return json a string containing JSON representation of the response
         */
        fun jsonFromValues(backplaneResponseCode: Int = -10000, accountTotal: Int = Integer.MIN_VALUE, assetTotal: Int = Integer.MIN_VALUE): String {
            // Integer.MIN_VALUE fills the totals by default and, widened to Long, all three max
            // fields (-2147483648). downloadAllowed is always false, both download lists are
            // empty, and serverTime is the local clock in milliseconds.
            val downloadResponseData = DownloadStartResponse(
                    header = ResponseHeader(
                            response = "",
                            code = backplaneResponseCode,
                            xsig = "",
                            timestamp = System.currentTimeMillis()
                    ),
                    accountMax = Integer.MIN_VALUE.toLong(),
                    downloadAllowed = false,
                    assetMax = Integer.MIN_VALUE.toLong(),
                    copiesMax = Integer.MIN_VALUE.toLong(),
                    account = DownloadInfoData(
                            totalDownloads = accountTotal,
                            downloads = listOf()
                    ),
                    asset = AssetDownloadInfoData(
                            totalDownloads = assetTotal,
                            downloads = listOf()
                    )
            )
            return adapter.toJson(downloadResponseData)
        }

        private fun createAdapter(): JsonAdapter<DownloadStartResponse> {
            // A plain Moshi with no added adapters. It relies on the adapter generated from
            // @JsonClass for this class.
            val moshi = Moshi.Builder().build()
            return moshi.adapter(DownloadStartResponse::class.java)
        }
    }
}
