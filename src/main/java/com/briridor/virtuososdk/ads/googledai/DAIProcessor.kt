package com.briridor.virtuososdk.ads.googledai

import okio.BufferedSource
import org.json.JSONException
import org.json.JSONObject

/** Reads the stream document that a Google DAI stream request answers with (JSON). */
class DAIProcessor {
    /** The document, or null when the body is not one. */
    fun parseDAIStream(source: BufferedSource, url: String): VirtuosoDAI? = try {
        JSONObject(source.readUtf8()).optString("stream_manifest").takeIf { it.isNotEmpty() }?.let { VirtuosoDAI(it) }
    } catch (e: JSONException) {
        null
    }
}
