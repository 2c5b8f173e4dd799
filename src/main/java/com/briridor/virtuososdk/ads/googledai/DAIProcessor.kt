package com.briridor.virtuososdk.ads.googledai

import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFileSegment
import okio.BufferedSource
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the stream document that a Google DAI stream request answers with (JSON): the stream's
 * master playlist (`stream_manifest`) and its ad breaks (`cuepoints`, `start` and `end` in seconds).
 */
class DAIProcessor {
    /** The document, or null when the body is not one. */
    fun parseDAIStream(source: BufferedSource, url: String): VirtuosoDAI? = try {
        val json = JSONObject(source.readUtf8())
        val cues = json.optJSONArray("cuepoints") ?: JSONArray()
        val points = (0 until cues.length()).map { i ->
            val cue = cues.getJSONObject(i)
            val start = (cue.getDouble("start") * 1000).toLong()
            VirtuosoCuePoint(start, (cue.getDouble("end") * 1000).toLong() - start)
        }
        json.optString("stream_manifest").takeIf { it.isNotEmpty() }?.let { VirtuosoDAI(it, points) }
    } catch (e: JSONException) {
        null
    }

    /** The document as parseDAIStream reads it. */
    fun toJson(doc: VirtuosoDAI): String = JSONObject().put("stream_manifest", doc.masterManifestUrl).put("cuepoints",
        JSONArray(doc.cuePoints.map { JSONObject().put("start", it.startTime / 1000.0).put("end", it.endTime / 1000.0) })).toString()

    /** The segments that play during an ad break: their media changes with the breaks. */
    fun processManifestSegmentsForCuePoints(cuePoints: List<IServerDAICuePoint>, segments: List<IEngVirtuosoFileSegment>): List<IEngVirtuosoFileSegment> =
        segments.filter { segment ->
            val timed = segment as VirtuosoFileSegment
            cuePoints.any { VirtuosoCuePoint(timed.startTime, timed.duration).intersects(it) }
        }
}
