package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.os.Bundle;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.googledai.DAIProcessor;
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem;
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import kotlinx.coroutines.Dispatchers;

/**
 * Parses the manifests of new segmented assets (HLS): the master's variant nearest the desired
 * bitrate and its renditions are stored as the asset's segments and master lines, and the asset is
 * queued, and a client-side-ads asset's VAST ads are parsed. A manifest that can't be fetched or parsed fails the asset (21): the failure's category
 * goes to the events, and the app and the service's notification are told (NOTIFICATION_MANIFEST_PARSE_FAILED).
 */
@Singleton
public class ManifestParseManager implements IManifestParseManager {
    private final Context context;
    private final String authority;
    private final IInternalAssetManager assetManager;
    private final IEventRepository eventRepository;
    private final IEngVAdParserManager adsParserManager;

    @Inject
    public ManifestParseManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority,
                                IInternalSettings settings, IInternalAssetManager assetManager,
                                IEngVAdParserManager adsParserManager, IEventRepository eventRepository) {
        this.context = context;
        this.authority = authority;
        this.assetManager = assetManager;
        this.eventRepository = eventRepository;
        this.adsParserManager = adsParserManager;
    }

    @Override
    public void parseAsset(AssetParams params) {
        IIdentifier found = assetManager.get(params.assetUuid);
        if (!(found instanceof VirtuosoSegmentedFile) || !(params instanceof HLSAssetBuilder.HLSAssetParams)) {
            Logger.w("No HLS asset to parse for " + params.getAssetId());
            return;
        }
        VirtuosoSegmentedFile asset = (VirtuosoSegmentedFile) found;
        Observer observer = new Observer(asset);
        HLSTrackSelector selector = new HLSTrackSelector(((HLSAssetBuilder.HLSAssetParams) params).getDesiredVideoBitrate(), false, 0, observer);
        HlsParseResult result = new HlsManifestParser(params.getManifestUrl(), asset.getUuid(), selector, observer, Dispatchers.getIO())
                .processHLSAssetFromManifest();
        if (result.getSuccess()) {
            asset.setDownloadStatus(1);
            assetManager.updateFromParser(asset, params.addToQueue());
            // Client-side ads (2): the app's resolver gives the VAST URL; errors go to its observers.
            if (asset.adSupport() == 2 && com.briridor.virtuososdk.utility.CommonUtil.getSettingsHelper().adsFeatureEnabled) {
                adsParserManager.initiateAdsForAsset(asset, (code, message, ad) ->
                        adsParserManager.notifyObserverError((com.briridor.virtuososdk.client.IAsset) ad, code, message));
            }
            return;
        }
        Logger.w("Manifest parse failed for " + asset.getAssetId() + ": " + result.getCategory().getEventError().getErrorMessage());
        asset.setDownloadStatus(21);
        assetManager.updateFromEngine(asset, true);
        eventRepository.createDownloadErrorEvent(asset.getAssetId(), asset.getUuid(), result.getCategory());
        Bundle extras = new Bundle();
        extras.putString(Common.Notifications.EXTRA_NOTIFICATION_FILE, asset.getAssetId());
        CommonUtil.Broadcasts.sendBroadcast(authority + Common.Notifications.INTENT_NOTIFICATION_MANIFEST_PARSE_FAILED, extras,
                VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
    }

    /** Stores what the parse chose on the asset. */
    private final class Observer implements HLSParserObserver {
        private final VirtuosoSegmentedFile asset;

        Observer(VirtuosoSegmentedFile asset) {
            this.asset = asset;
        }

        @Override
        public void onDAIDocument(VirtuosoDAI daiDocument) {
            // Kept for the ad refresh (AdRefreshWorker), beside the asset's files.
            try {
                java.nio.file.Files.write(new java.io.File(asset.getFilePath(), AdRefreshWorker.DAI_DOCUMENT).toPath(),
                        new DAIProcessor().toJson(daiDocument).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                Logger.w("DAI document of " + asset.getAssetId() + " not kept: " + e);
            }
        }

        /** The playlist that the asset's URL names, when it is a media playlist (no master). */
        private StreamItem inline;

        @Override
        public void populateManifestForDownload(StreamItem item, List<String> outputLines) {
            // An inline playlist comes without its lines: they are the final output's.
            if (item instanceof HlsInlineVideoStreamItem) inline = item;
            else asset.storeStreamItem(context, item, outputLines);
        }

        @Override
        public void selectedSupportStreamsPreview(List<? extends StreamItem> tracksToStore) {
        }

        @Override
        public void finalOutputManifest(List<String> outputLines) {
            if (inline != null) asset.storeStreamItem(context, inline, outputLines);
            else asset.storeMasterLines(context, outputLines);
        }
    }
}
