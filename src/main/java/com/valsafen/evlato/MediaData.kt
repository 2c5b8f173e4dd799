/*
 * Bundles a nullable media description with an ID and integer flag, all reassignable.
 */
package com.valsafen.evlato

import android.support.v4.media.MediaDescriptionCompat

class MediaData(var mediaDesc: MediaDescriptionCompat?, var id: String, var flag: Int) {
    override fun toString(): String {
        return "MediaData(id=$id, mediaDesc='${mediaDesc}', flag=$flag)"
    }
}
