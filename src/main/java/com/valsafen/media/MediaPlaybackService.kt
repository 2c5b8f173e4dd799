package com.valsafen.media

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import com.valsafen.android.connector.mediasession.MediaSessionConnector

/**
 * The player's service: it owns the media session and hands its connector to bound clients.
 */
class MediaPlaybackService : Service() {
    private val binder = MediaPlaybackBinder()

    override fun onCreate() {
        super.onCreate()
        binder.mediaSessionConnector = MediaSessionConnector(MediaSessionCompat(this, "MediaPlaybackService"))
    }

    override fun onBind(intent: Intent): IBinder = binder

    inner class MediaPlaybackBinder : Binder() {
        var mediaSessionConnector: MediaSessionConnector? = null
    }
}
