package com.briridor.virtuososdk.client;

/**
 * The observers an app adds to the engine (Virtuoso.addObserver).
 */
public final class Observers {
    private Observers() {
    }

    /** Any observer. */
    public interface IObserver {
    }

    /** Told of the download queue and its downloads. */
    public interface IQueueObserver extends IObserver {
        void engineStartedDownloadingAsset(IIdentifier asset);

        void enginePerformedProgressUpdateDuringDownload(IIdentifier asset);

        void engineCompletedDownloadingAsset(IIdentifier asset);

        void engineEncounteredErrorDownloadingAsset(IIdentifier asset);

        void engineUpdatedQueue();

        void engineEncounteredErrorParsingAsset(String assetId);
    }

    /** Told of the engine's settings and status. */
    public interface IEngineObserver extends IObserver {
        void settingChanged(int flags);

        void settingsError(int flags);

        void backplaneSettingChanged(int flags);

        void assetDeleted(String uuid, String assetId);

        void assetExpired(IIdentifier asset);

        void assetLicenseRetrieved(IIdentifier asset, boolean didFail);

        void engineStatusChanged(int status);

        void engineDidNotStart(String reason);

        void proxyPortUpdated();
    }

    /** Told when a backplane request completes: callback type, result (0 ok) and message. */
    public interface IBackplaneObserver extends IObserver {
        void requestComplete(int callbackType, int result, String message);
    }

    /** Told of network changes. */
    public interface IConnectivityObserver extends IObserver {
        void onAvailable(INetworkCapabilities capabilities);

        void onLost(INetworkCapabilities capabilities);

        void onCapabilitiesChanged(INetworkCapabilities capabilities);
    }

    /** Told once when the engine has started. */
    public interface IStartupObserver extends IObserver {
        void ready();
    }
}
