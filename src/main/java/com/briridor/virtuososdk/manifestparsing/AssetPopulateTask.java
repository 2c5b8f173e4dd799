/*
 * Base for tasks that fill a segmented asset from its manifest. The constructor fixes the asset
 * and the selection options, configure supplies the collaborators, and populateAsset runs the
 * subclass's executePopulate. The shared populateObserver passes each added segment to the parser
 * observer and, once the initial segments are in, asks the download start observer for a
 * PermissionResult, which getPermissionResult returns. If population fails, populateAsset marks an
 * asset whose status is -1 or below with status 21, saves it through the asset manager and signals
 * a cancelparse change. createDownloadRequestedEvent records the asset's selection, protection and
 * ad settings as an analytics event.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.common.data.events.serialized.DownloadRequestedEventData;
import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalLanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Iterator;

abstract class AssetPopulateTask {
    protected Context context;
    protected String authority;
    /**
     * Stays null until initialSegmentsAdded runs with a non-null downloadStartObserver and that
     * call returns without throwing.
     */
    protected PermissionResult permissionResult = null;
    protected DownloadStartObserver downloadStartObserver;
    protected IManifestParserObserver parserObserver;

    protected IEngVAdParserManager adsManager;
    protected IEngVSegmentedFile asset;
    protected IInternalSettings settings;
    protected IInternalAssetManager assetManager;
    protected final AssetParams assetParams;
    protected final long videoBitrate;
    protected final long audioBitrate;
    protected final boolean forDownload;
    protected final boolean forFastPlay;
    protected final String metadata;

    /**
     * The url prefix to use if we parse a relative content URL
     */
    protected String contentPrefix;
    protected String contentEndpoint;

    /**
     * Only the asset and the selection options are set here; the collaborators stay null until
     * configure runs. The failure path of populateAsset needs assetManager, authority and context,
     * and createDownloadRequestedEvent needs settings and adsManager, so configure must come
     * first.
     */
    protected AssetPopulateTask(IEngVSegmentedFile asset, AssetParams assetParams, String metadata, long videoBitrate, long audioBitrate, boolean forDownload, boolean forFastPlay) {
        this.asset = asset;
        this.assetParams = assetParams;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.forDownload = forDownload;
        this.forFastPlay = forFastPlay;
        this.metadata = metadata;
    }
    protected void configure(IEngVAdParserManager adsManager, Context context, String authority, IInternalSettings settings,
                             IInternalAssetManager assetManager, String contentPrefix, String contentEndpoint,
                             DownloadStartObserver downloadStartObserver, IManifestParserObserver parserObserver)
    {
        this.adsManager = adsManager;
        this.context = context;
        this.authority = authority;
        this.settings = settings;
        this.assetManager = assetManager;
        this.contentPrefix = contentPrefix;
        this.contentEndpoint = contentEndpoint;
        this.downloadStartObserver = downloadStartObserver;
        this.parserObserver = parserObserver;
    }

    /**
     * The anonymous observer reads the outer fields each time it is called, so values set by
     * configure after construction are the ones it uses.
     */
    protected IEngVSegmentedFile.IPopulateObserver populateObserver = new IEngVSegmentedFile.IPopulateObserver() {
        @Override
        public boolean manifestObserverRegistered() {
            return parserObserver != null;
        }
        @Override
        public String addingSegment(ISegment seg) {
            // Returns the parser observer's answer for the segment; with no observer registered it
            // returns null.
            if (parserObserver != null)
                return parserObserver.didParseSegment(asset, seg);
            return null;
        }

        @Override
        public void initialSegmentsAdded() {
            if (downloadStartObserver != null)
            {
                // An exception from the observer is logged as a warning and swallowed, so
                // population goes on and permissionResult keeps its earlier value.
                try {
                    permissionResult = downloadStartObserver.signalDownloadReady(asset, assetParams);
                } catch (Exception e)
                {
                    Logger.w("Issue in download start observer " + e.getMessage());
                }
            }
        }
    };

    /**
     * Builds a DownloadRequestedEventData and hands it to the event repository, returning true
     * unless something throws. Assets that are not segmented files keep the defaults: type
     * NON_SEGMENTED, an empty URL, PASSTHROUGH protection, desired video bitrate 0 and the other
     * bitrates null.
     */
    protected boolean createDownloadRequestedEvent(IEngVAsset asset, AssetParams params, boolean UseAverageBitrate)
    {
        IInternalLanguageSettings langs = settings.getInternalLanguageSettings();
        String[] codecs = settings.getAudioCodecsToDownload();

        // ad support: 0 = none, 1 = server side, 2 = client side
        boolean adsEnabled = asset.adSupport() != 0;
        IEventRepository.AdsProvider adsProvider = IEventRepository.AdsProvider.UNKNOWN;

        // A null or empty codec list is reported as "All"; codecs {"a","b"} become "a,b". The
        // language strings below follow the same rule.
        String audioCodecs = codecs != null && codecs.length > 0 ? TextUtils.join(",", codecs) : "All";

        String audioLanguages = langs.hasAudioLanguagesConfigured() ? TextUtils.join(",", langs.getConfiguredAudioLanguages()) : "All";

        String ccLanguages = langs.hasCCLanguagesConfigured() ? TextUtils.join(",", langs.getConfiguredCCLanguages()) : "All";

        IEventRepository.AssetCreateReason createReason = IEventRepository.AssetCreateReason.USER;

        // A value of -1 for ead or eap means unset and becomes null in the event. An end window of
        // Long.MAX_VALUE also becomes null.
        Long exp = asset.getEad() != -1 ? asset.getEad() : null;
        Long activation = asset.getEap() != -1 ? asset.getEap() : null;
        Long expiry = asset.getEndWindow() != Long.MAX_VALUE ? asset.getEndWindow() : null;
        IEventRepository.AssetProtectionType assetProtectionType = IEventRepository.AssetProtectionType.PASSTHROUGH;
        Long desiredAudioBitrate = null;
        Long desiredVideoBitrate = 0L;
        IEventRepository.AssetSelectedVideoBitrateSelectionType assetSelectedVideoBitrateSelectionType = IEventRepository.AssetSelectedVideoBitrateSelectionType.PEAK;
        IEventRepository.AssetType assetType = IEventRepository.AssetType.NON_SEGMENTED;
        Long assetSelectedAudioBitrate = null;
        Long assetSelectedVideoBitrate = null;
        String assetURL = "";
        boolean fastPlay = params.supportsFastPlay();
        String resolutionFilterProperties = null;
        String selectedResolutions = "";

        // An auto-created asset with a non-empty playlist name is reported as PLAYLIST; every
        // other asset is reported as USER.
        if (params.isAutoCreated() && !TextUtils.isEmpty(params.getPlaylistName())) {
            createReason = IEventRepository.AssetCreateReason.PLAYLIST;
        }

        // Only segmented files report the URL, ad provider, protection, bitrates, resolution and
        // stream type.
        if (asset instanceof IEngVSegmentedFile) {
            ISegmentedAsset segAsset = (ISegmentedAsset)asset;
            assetURL = segAsset.getAssetURL();
            if (asset.adSupport() != 0)
            {
                if (asset.adSupport() == 1)
                {
                    adsProvider = IEventRepository.AdsProvider.GOOGLE_SERVER_SIDE;
                }
                else if (asset.adSupport() == 2 && adsManager.adResolverForAsset(asset) != null)
                {
                    adsProvider = IEventRepository.AdsProvider.GOOGLE_CLIENT_SIDE;
                }
            }
            // The protection UUID is compared as a string against the known system UUIDs, and a
            // UUID that matches none of them gives UNKNOWN. A protected asset with a null UUID
            // stays PASSTHROUGH.
            if (segAsset.isContentProtected() && segAsset.contentProtectionUuid() != null)
            {
                if (segAsset.contentProtectionUuid().equals(UUIDS.WIDEVINE_UUID.toString()))
                {
                    assetProtectionType = IEventRepository.AssetProtectionType.WIDEVINE;
                }
                else if (segAsset.contentProtectionUuid().equals(UUIDS.CLEARKEY_UUID.toString()))
                {
                    assetProtectionType = IEventRepository.AssetProtectionType.CLEARKEY;
                }
                else if (segAsset.contentProtectionUuid().equals(UUIDS.PLAYREADY_UUID.toString()))
                {
                    assetProtectionType = IEventRepository.AssetProtectionType.PLAYREADY;
                }
                else
                {
                    assetProtectionType = IEventRepository.AssetProtectionType.UNKNOWN;
                }
            }
            desiredAudioBitrate = params.getDesiredAudioBitrate();
            desiredVideoBitrate = params.getDesiredVideoBitrate();
            assetSelectedAudioBitrate = segAsset.getAudioBitRate();
            assetSelectedVideoBitrate = segAsset.getBitRate();
            // A selected video bitrate equal to the int maximum is sent as null instead of a
            // number.
            if (assetSelectedVideoBitrate == 0x7FFFFFFF)
            {
                assetSelectedVideoBitrate = null;
            }

            // Joins the filters with commas in the collection's iteration order, so
            // ["720p","1080p"] gives "720p,1080p". A null or empty filter list leaves the value
            // null.
            if (params.getResolutionFilters() != null && params.getResolutionFilters().size() > 0)
            {
                StringBuffer sb = new StringBuffer();
                Iterator<String> iter = params.getResolutionFilters().iterator();
                while(iter.hasNext())
                {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(iter.next());
                }
                resolutionFilterProperties = sb.toString();
            }
            selectedResolutions = segAsset.getResolution();
            // A null or empty resolution is reported as "unknown".
            if (TextUtils.isEmpty(selectedResolutions)) { selectedResolutions = "unknown"; }
            // Type codes map as 7 to HSS, 8 to DASH and 6 to HLS; any other code gives UNKNOWN.
            // For HLS both audio bitrates are cleared and the selection type follows
            // UseAverageBitrate. All other types keep PEAK.
            switch (segAsset.segmentedFileType()) {
                case 7:
                    assetType = IEventRepository.AssetType.HSS;
                    break;
                case 8:
                    assetType = IEventRepository.AssetType.DASH;
                    break;
                case 6:
                    desiredAudioBitrate = null;
                    assetSelectedAudioBitrate = null;
                    assetType = IEventRepository.AssetType.HLS;
                    assetSelectedVideoBitrateSelectionType = UseAverageBitrate ? IEventRepository.AssetSelectedVideoBitrateSelectionType.AVERAGE : IEventRepository.AssetSelectedVideoBitrateSelectionType.PEAK;
                    break;
                default:
                    assetType = IEventRepository.AssetType.UNKNOWN;
            }

        }
        DownloadRequestedEventData data = new DownloadRequestedEventData(adsEnabled, adsProvider, audioLanguages, audioCodecs, ccLanguages, createReason, expiry, exp, activation, assetURL, assetProtectionType, desiredAudioBitrate, desiredVideoBitrate, assetSelectedAudioBitrate, assetSelectedVideoBitrate, assetSelectedVideoBitrateSelectionType, assetType, resolutionFilterProperties, selectedResolutions, fastPlay);
        // The event is keyed by the asset's id and uuid and goes to the repository held by the
        // shared DI helper.
        CommonUtil.getDIAssetHelper().getEventRepository().createDownloadRequestedEvent(asset.getAssetId(), asset.getUuid(), data);
        return true;
    }

    protected int getFastPlaySegments()
    {
        return settings.getFastPlaySegmentCount();
    }

    public PermissionResult getPermissionResult() {
        return permissionResult;
    }

    /**
     * A null asset throws IllegalArgumentException before any work starts. The method returns true
     * only when executePopulate finishes without throwing.
     */
    public boolean populateAsset()
    {
        if (asset == null)
        {
            Logger.e("Populate task started with null asset");
            throw new IllegalArgumentException("Asset unavailable for population");
        }
        boolean result = false;
        try {
            executePopulate();
            result = true;
        } catch (Exception e) {
            // AssetCreationFailedException is treated as an expected failure and not logged at
            // error level. Any other exception is logged with its stack trace, and cleanup runs in
            // both cases.
            if (!(e instanceof AssetCreationFailedException)) {
                Logger.e("Unmanaged exception in populate task: " + e);
                e.printStackTrace();
            }
            try {
                String uuid = asset.getUuid();
                // mark the asset as failed during creation
                if (asset.getDownloadStatus() <= -1) {
                    asset.setDownloadStatus(21);
                    assetManager.updateFromParser(asset);
                }
                Uri uri = Uri.parse("content://" + authority + "/dq/cancelparse");
                context.getContentResolver().notifyChange(uri, null);
                // The level check skips building the debug string when debug logging is off.
                if (Logger.shouldLog(3))
                    Logger.d("Cleaned up asset on creation error with uuid: " + uuid);
            } catch (Exception e2) {
                // A failure during cleanup is only logged as a warning; the method still returns
                // false.
                Logger.w("Could not clean up after asset creation failed for uuid: " + asset.getUuid() + " : " + e2.getMessage());
            }
        }

        return result;
    }

    /**
     * Subclasses do the parsing here. Any exception thrown makes populateAsset run its cleanup and
     * return false.
     */
    protected abstract void executePopulate() throws AssetCreationFailedException;

}
