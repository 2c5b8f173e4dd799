package com.briridor.virtuososdk.ads;

import android.content.Context;

import com.briridor.common.utility.Logger;

/**
 * Refreshes the ads of downloaded assets. Ads come with the ad support, which the app does not
 * enable: there are none to refresh.
 */
public final class AdRefreshWorker {
    private AdRefreshWorker() {
    }

    public static void reschedule(Context context) {
        if (Logger.shouldLog(3)) Logger.d("No ads to refresh");
    }

    public static void scheduleInactiveCleanup(Context context) {
        if (Logger.shouldLog(3)) Logger.d("No ads to clean up");
    }
}
