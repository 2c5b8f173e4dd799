package com.briridor.virtuososdk.drm;

import android.content.Context;

import com.briridor.common.utility.Logger;

/**
 * Renews the DRM licences of protected assets. Protected assets come with the segmented
 * downloads: there are no licences to renew yet.
 */
public final class DrmRefreshWorker {
    private DrmRefreshWorker() {
    }

    public static void reschedule(Context context) {
        if (Logger.shouldLog(3)) Logger.d("No DRM licences to renew");
    }
}
