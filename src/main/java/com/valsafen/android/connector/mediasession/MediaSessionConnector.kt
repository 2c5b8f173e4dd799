package com.valsafen.android.connector.mediasession

import android.support.v4.media.session.MediaSessionCompat

/**
 * Connects a player to the media session that controllers reach.
 */
class MediaSessionConnector(val mediaSession: MediaSessionCompat)
