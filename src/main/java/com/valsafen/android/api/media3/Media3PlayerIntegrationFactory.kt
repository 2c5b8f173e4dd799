/*
 * Builds Media3 player integrations by handing D either the caller's source-select callback or a
 * default that accepts every source.
 */
package com.valsafen.android.api.media3

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.media3.D
import kotlin.jvm.JvmStatic

object Media3PlayerIntegrationFactory {

    private val defaultSourceSelectCallback = object: Media3PlayerIntegration.SourceSelectCallback {
        override fun canPlaySource(selectedSource: TypedSource, source: SourceDescription): Boolean {
            // For the default implementation, always play the source
            return true;
        }
    }

    /**
     * Java callers reach this statically but must pass a callback, since the default argument
     * applies only from Kotlin.
     */
    @JvmStatic
    fun createMedia3PlayerIntegration(sourceSelectCallback: Media3PlayerIntegration.SourceSelectCallback = defaultSourceSelectCallback ): Media3PlayerIntegration {
        return D(sourceSelectCallback)
    }
}
