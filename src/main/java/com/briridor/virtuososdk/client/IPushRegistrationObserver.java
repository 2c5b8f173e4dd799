package com.briridor.virtuososdk.client;

/**
 * Told whether a push service is available on the device.
 */
public interface IPushRegistrationObserver {
    /**
     * @param pushType the push service: 0 none, 1 Amazon device messaging, 2 Firebase
     * @param errorCode 0 when the service is available
     */
    void onServiceAvailabilityResponse(int pushType, int errorCode);
}
