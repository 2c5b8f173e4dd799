/*
 * Writes the productsFailedToLoad flag on Nami's refs first, then posts a new ProductLoadEvent
 * carrying the same three values to eventLiveData.
 */
package com.mirivan.event;

import com.mirivan.Nami;

public final class ProductLoadNotifier {
    public static void publishProductLoad(boolean isFailed, int attempts, boolean isLoading) {
        Nami nami = Nami.INSTANCE;
        nami.getRefs$sdk_publicGoogleVideoRelease().productsFailedToLoad = isFailed;
        nami.getRefs$sdk_publicGoogleVideoRelease().eventLiveData.postValue(new ProductLoadEvent(isFailed, attempts, isLoading));
    }
}
