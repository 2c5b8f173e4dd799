/*
 * Keeps one ExoPlayer SimpleCache for the whole process, created the first time getOrCreateCache
 * is called and returned on every later call.
 */
package com.mirivan.paywall.component

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

internal class ComponentPaywallActivity : ComponentPaywallBaseActivity() {
    object CacheHolder {
        // cache related global variables
        private lateinit var leastRecentlyUsedCacheEvictor: LeastRecentlyUsedCacheEvictor
        private lateinit var exoDatabaseProvider: StandaloneDatabaseProvider
        internal var cache: SimpleCache? = null

        // dynamically create the cache instance when used
        fun getOrCreateCache(context: Context): SimpleCache {
            // After the first call the context argument is ignored and the stored cache is
            // returned.
            return cache ?: run {
                // runs once when the var is null
                leastRecentlyUsedCacheEvictor = LeastRecentlyUsedCacheEvictor(94371840L)
                exoDatabaseProvider = StandaloneDatabaseProvider(context)
                // ExoPlayer lets a directory back only one SimpleCache at a time, so this single
                // instance in the app's cache directory is shared by every caller.
                val newCache = SimpleCache(
                    File(context.cacheDir, "media_cache"),
                    leastRecentlyUsedCacheEvictor,
                    exoDatabaseProvider
                )
                cache = newCache
                newCache
            }
        }
    }
}
