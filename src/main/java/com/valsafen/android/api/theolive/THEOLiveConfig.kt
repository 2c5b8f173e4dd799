/*
 * THEOLiveConfig exposes an optional external session id and an analytics flag; its Builder starts
 * from null and false and hands both values to THEOLiveConfigImpl.
 */
package com.valsafen.android.api.theolive

import com.valsafen.android.internal.theolive.model.THEOLiveConfigImpl

interface THEOLiveConfig {
    val externalSessionId: String?
    val analyticsDisabled: Boolean

    class Builder(
            private var externalSessionId: String? = null,
            private var analyticsDisabled: Boolean = false
    ) {
        fun externalSessionId(sessionId: String): Builder {
            this.externalSessionId = sessionId
            return this
        }

        /**
         * Builder has no setter for analyticsDisabled, so the built value is always the one given
         * to the Builder constructor.
         */
        fun build(): THEOLiveConfigImpl {
            return THEOLiveConfigImpl(this.externalSessionId, this.analyticsDisabled)
        }
    }
}
