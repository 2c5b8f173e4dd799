package com.valsafen.android.api.media3

import com.valsafen.android.api.Integration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource

interface Media3PlayerIntegration: Integration {

    /**
     * Lets callers decide, per selected source, whether the Media3 integration may play it; the
     * whole description is passed too.
     */
    interface SourceSelectCallback {
        /**
         * Invoked to check whether the provided source can be played with the Media3 integration.
         */
        fun canPlaySource(selectedSource: TypedSource, source: SourceDescription): Boolean
    }

}
