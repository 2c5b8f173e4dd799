package com.valsafen.android.internal.live

import com.valsafen.android.internal.publication.LivePublication
import kotlinx.coroutines.Deferred
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

/**
 * An entry in the [PublicationClient] cache.
 */
class PublicationCacheEntry(private val deferred: Deferred<LivePublication>) {
    /**
     * Monotonic mark, so changes to the wall clock cannot shift expiry; the 60 minutes count from
     * when the fetch started, not when it finished.
     */
    private val time = TimeSource.Monotonic.markNow()

    /**
     * Check if the [LivePublication] is expired, i.e. more than 60 minutes have passed since this entry was created.
     */
    fun isExpired(): Boolean = time.elapsedNow() > 60.minutes

    /**
     * Await the [LivePublication] result.
     */
    suspend fun await(): LivePublication = deferred.await()

    /**
     * Cancel the fetch [deferred].
     */
    fun cancel() = deferred.cancel()
}
