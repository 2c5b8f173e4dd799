/*
 * Caches publication lookups by id as pending async results in a map that is only touched under
 * synchronized(map), and also fetches publications over HTTP and probes endpoints. getPublication
 * reuses an unexpired entry or stores a new fetch, while fetchFreshPublication always stores a new
 * one; both cancel any entry they displace. If a new fetch fails, its entry is dropped only while
 * it is still the mapped one, so a later call retries.
 */
package com.valsafen.android.internal.live

import android.util.Log
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.http.HttpResponse
import com.valsafen.android.internal.publication.BadStatusException
import com.valsafen.android.internal.publication.DeletedPublicationException
import com.valsafen.android.internal.publication.Endpoint
import com.valsafen.android.internal.publication.LivePublication
import com.valsafen.android.internal.publication.LockedPublicationException
import com.valsafen.android.internal.publication.PublicationMode
import com.valsafen.android.internal.logging.LoggingConfig
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cachable publications and live status related endpoints for a particular [NetworkClient].
 */
class PublicationClient(private val network: NetworkClient) {
    /**
     * With SupervisorJob, one failed fetch does not cancel the scope or the other fetches in it.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val map: MutableMap<String, PublicationCacheEntry> = mutableMapOf()

    /**
     * Batch preload publications by id.
     */
    fun preloadPublications(publicationIds: List<String>): Deferred<List<LivePublication>> =
        scope.async {
            // Each id gets its own child coroutine and goes through the cache, so duplicate ids
            // share one entry; awaitAll fails if any single fetch fails.
            publicationIds.map { scope.async { getPublication(it) } }
                .awaitAll()
        }

    /**
     * Retrieve a [LivePublication] by id, from the cache if present and not expired, otherwise freshly fetched.
     */
    suspend fun getPublication(id: String, headers: Map<String, String> = emptyMap()): LivePublication {
        var created = false
        // Lookup and insertion happen under one lock, so concurrent callers for the same id share
        // a single fetch instead of each starting one.
        val entry = synchronized(map) {
            val cached = map[id]
            if (cached == null || cached.isExpired()) {
                created = true
                // put returns the displaced entry, such as an expired one, and that entry's fetch
                // is cancelled.
                PublicationCacheEntry(scope.async {
                    fetchPublication(id, "https://discovery.theo.live", headers)
                }).also { map.put(id, it)?.cancel() }
            } else {
                cached
            }
        }
        // Callers that reused an entry just await it; only the caller that created the entry
        // removes it on failure.
        if (!created) {
            return entry.await()
        }
        if (LoggingConfig.IS_LOGGING_ENABLED) Log.d("THEO_Live", "getPublication id $id")
        return awaitFreshEntry(id, entry)
    }

    private suspend fun awaitFreshEntry(id: String, newEntry: PublicationCacheEntry): LivePublication {
        try {
            return newEntry.await()
        } catch (e: Exception) {
            // Only drop the entry if it has not been replaced in the meantime.
            synchronized(map) {
                // Identity check: if fetchFreshPublication has replaced the entry in the meantime,
                // removing the id would discard the newer fetch.
                if (map[id] == newEntry) {
                    map.remove(id)
                }
            }
            throw e
        }
    }

    suspend fun fetchFreshPublication(id: String, headers: Map<String, String>): LivePublication {
        if (LoggingConfig.IS_LOGGING_ENABLED) Log.d("THEO_Live", "getFreshPublication id $id")
        val newEntry = PublicationCacheEntry(scope.async {
            fetchPublication(id, "https://discovery.theo.live", headers)
        })
        // Replaces even an unexpired entry, and anyone still awaiting the cancelled old deferred
        // gets a CancellationException.
        synchronized(map) { map.put(id, newEntry) }?.cancel()
        return awaitFreshEntry(id, newEntry)
    }

    suspend fun fetchPublication(id: String, server: String, headers: Map<String, String>): LivePublication {
        if (LoggingConfig.IS_LOGGING_ENABLED) Log.d("THEO_Live", "fetchPublication id $id")
        val request = network.createInterceptableRequest("GET", URL("$server/v2/publications/$id"), headers.toMutableMap())

        return request.use {
            try {
                val response = it.open() as HttpResponse
                when (response.status) {
                    // Any status other than 200 throws before the body is parsed.
                    200 -> response.getBody().decodeToString()
                    else -> throw BadStatusException()
                }.let {
                    val publication = ValsaFenSerializer.fromJson(it, LivePublication::class.java)
                    // Locked or deleted publications are thrown rather than returned, so
                    // awaitFreshEntry removes them from the cache.
                    if (publication.mode == PublicationMode.LOCKED) {
                        throw LockedPublicationException()
                    }
                    if (publication.deleted == true) {
                        throw DeletedPublicationException()
                    }
                    publication
                }
            } catch (e: IOException) {
                // Only an IOException is turned into BadStatusException; other exceptions pass
                // through unchanged.
                throw BadStatusException()
            }
        }
    }

    /**
     * Returns true if an endpoint responds with status 200, false otherwise.
     */
    suspend fun isEndpointLive(endpoint: Endpoint): Boolean {
        try {
            val request =
                network.createInterceptableRequest("GET", URL(endpoint.src), hashMapOf("Content-Type" to "application/json"))

            // Only the status code is read; the response body is ignored.
            val status: Int = request.use { (it.open() as HttpResponse).status }
            if (LoggingConfig.IS_LOGGING_ENABLED)
                Log.d("THEO_Live", "Endpoint response code = $status src: ${endpoint.src}")
            return status == HttpURLConnection.HTTP_OK
        } catch (e: IOException) {
            if (LoggingConfig.IS_LOGGING_ENABLED)
                Log.d("THEO_Live", "Error fetching endpoint ${endpoint.src}: ${e.message}")
        }
        // Reached only after an IOException; other exceptions still propagate to the caller.
        return false
    }
}
