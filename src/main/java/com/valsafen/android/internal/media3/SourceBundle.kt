/*
 * Stores a TypedSource in a Bundle as a single JSON string under one key and rebuilds it from that
 * string. toBundle and fromBundle must therefore agree on both the key and the serializer.
 */
package com.valsafen.android.internal.media3

import android.os.Bundle
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

/**
 * Wraps a [TypedSource] so that it can be stored in and restored from a [Bundle].
 */
internal class SourceBundle(val typedSource: TypedSource) {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(KEY_TYPED_SOURCE, ValsaFenSerializer.toJson(typedSource))
        return bundle
    }

    companion object {
        private const val KEY_TYPED_SOURCE = "typedSource"

        fun fromBundle(bundle: Bundle): SourceBundle {
            // checkNotNull throws IllegalStateException when the bundle has no string under the
            // key, for example a bundle not made by toBundle.
            val typedSource = ValsaFenSerializer.fromJson(
                    checkNotNull(bundle.getString(KEY_TYPED_SOURCE)),
                    TypedSource::class.java
            )
            return SourceBundle(typedSource)
        }
    }
}
