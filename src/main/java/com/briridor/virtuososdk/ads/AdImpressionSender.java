package com.briridor.virtuososdk.ads;

import android.content.Context;

import com.briridor.common.utility.Logger;

/**
 * Sends the impressions of played ads. Ads come with the ad support, which the app does not
 * enable: there are no impressions to send.
 */
public final class AdImpressionSender {
    private AdImpressionSender() {
    }

    public static void batchCheckForUpdates(Context context, boolean force) {
        if (Logger.shouldLog(3)) Logger.d("No ad impressions to send");
    }
}
