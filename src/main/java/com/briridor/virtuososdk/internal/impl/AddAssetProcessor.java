/*
 * Builds a streaming asset on a background thread from builder parameters. createAssetProcessor
 * picks the HLS or MPD subclass by asset type; for any other type it reports code 8 to
 * params.assetObserver and returns null. executeProcessor starts the chosen thread. run() calls
 * addAssetFromParams, which checks for a duplicate id and then lets the subclass create the
 * segmented file through the asset manager. It then copies the asset's UUID back into params,
 * attaches ancillary files and hands the asset to the parsing service manager. Creation failures
 * are reported to the observer with code 8 or 9, and any asset already created is set to status
 * 21; they are not thrown.
 */
package com.briridor.virtuososdk.internal.impl;

import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating and executing a thread to add an asset
 */
public class AddAssetProcessor extends Thread{

    /**
     * Shared with the subclasses, which cast params to their own builder type and use assetManager
     * to create the file.
     */
    protected AssetParams params;
    protected IInternalAssetManager assetManager;
    IParsingServiceManager parsingServiceManager;

    private AddAssetProcessor(AssetParams params, IInternalAssetManager assetManager, IParsingServiceManager parsingServiceManager){
        this.params = params;
        this.assetManager = assetManager;
        this.parsingServiceManager = parsingServiceManager;
    }

    /**
     * The switch throws IllegalArgumentException for unsupported types so that the one catch block
     * handles reporting. The observer then receives a null asset, code 8 and false.
     */
    public static AddAssetProcessor createAssetProcessor (AssetParams params, IInternalAssetManager assetManager, IParsingServiceManager parsingServiceManager){
        AddAssetProcessor result = null;
        try{
            switch(params.getAssetType())
            {
            case HLS:
                result = new HlsAssetProcessor(params, assetManager, parsingServiceManager);
                break;
            case MPDASH:
                result = new MpdAssetProcessor(params, assetManager, parsingServiceManager);
                break;
            default:
                throw new IllegalArgumentException("Unrecognised asset params type");
            }
        } catch (IllegalArgumentException ex) {
            // no processor for this asset type: tell the observer the asset could not be created
            ISegmentedAssetFromParserObserver notifier = params.assetObserver;
            if (notifier != null) {
                notifier.complete(null, 8, false);
            }
            // return null to the client so they know this asset wasn't created
            Logger.e("Failed to create asset: " + ex.getMessage());
        }
        // Null exactly when the asset type had no processor; executeProcessor relies on this to
        // skip starting a thread.
        return result;
    }

    /**
     * A null processor was already reported to the observer, so nothing more happens here. A
     * thread start failure is rethrown as IllegalArgumentException.
     */
    public static void executeProcessor(AssetParams params, IInternalAssetManager assetManager, IParsingServiceManager parsingServiceManager) {
        try {
            AddAssetProcessor processor = createAssetProcessor(params, assetManager, parsingServiceManager);
            if (processor != null) {
                processor.start();
            }
        } catch (IllegalThreadStateException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }


    /**
     * Runs on the processor thread through run(). Returns the created asset, or null if creation
     * failed before a file existed. Errors go to the observer rather than the caller.
     */
    public IEngVSegmentedFile addAssetFromParams(){
        VirtuosoSegmentedFile asset = null;
        try {
            // Runs before any creation, so a rejected duplicate never leaves a partially built
            // asset behind.
            throwIfDuplicateAssetId(params);
            asset = createSegmentedFile();
            // The UUID is written into params before addNewAsset, so the parsing manager receives
            // params that already name the created asset.
            params.assetUuid = asset.getUuid();
            ArrayList<AncillaryFile> ancillaryFiles = params.ancillaryFiles;
            if(ancillaryFiles != null && ancillaryFiles.size() > 0)
                    asset.addAncillaryFiles(params.ancillaryFiles);
            // Reached only if every earlier step succeeded; parsing is handed off to the parsing
            // service manager.
            parsingServiceManager.addNewAsset(asset, params);

        }catch (AssetCreationFailedException e){
            // asset is non-null only when the failure happened after createSegmentedFile returned.
            // In that case its status is set to 21 and pushed to the asset manager before the
            // observer gets code 8.
            if (asset != null) {
                asset.setDownloadStatus(21);
                assetManager.updateFromEngine(asset, true);
            }
            if (params != null) {
                ISegmentedAssetFromParserObserver notifier = params.assetObserver;
                if (notifier != null) {
                    notifier.complete(asset, 8, false);
                }
            }
        }catch (DuplicateAssetException ex) {
            // Only throwIfDuplicateAssetId raises this private exception, and it does so before
            // any asset exists. The observer therefore receives a null asset with code 9.
            if (asset != null) {
                asset.setDownloadStatus(21);
                assetManager.updateFromEngine(asset, true);
            }
            if (params != null) {
                ISegmentedAssetFromParserObserver notifier = params.assetObserver;
                if (notifier != null) {
                    notifier.complete(asset, 9, false);
                }
            }
            Logger.e("Failed to create asset: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            // Raised when a subclass receives params of the wrong builder type, or by the base
            // createSegmentedFile. It is reported like a creation failure, with code 8.
            if (asset != null) {
                asset.setDownloadStatus(21);
                assetManager.updateFromEngine(asset, true);
            }
            if (params != null) {
                ISegmentedAssetFromParserObserver notifier = params.assetObserver;
                if (notifier != null) {
                    notifier.complete(asset, 8, false);
                }
            }
            Logger.e("Failed to create asset: " + ex.getMessage());
        }

        return asset;
    }

    /**
     * Base behaviour for a processor without a format: the IllegalArgumentException becomes a code
     * 8 report in addAssetFromParams.
     */
    protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException{
        throw new IllegalArgumentException("Undefined");
    }

    @Override
    public void run(){
        addAssetFromParams();
    }


    /**
     * Duplicates pass when debug mode is on or the settings flag allows them. If reading the
     * settings throws, the check still runs.
     */
    protected void throwIfDuplicateAssetId(AssetParams params) {

        // duplicates allowed in debug mode or when the settings permit them
        if(CommonUtil.inDebugMode()) {
            return;
        }
        try {
            if(com.briridor.virtuososdk.utility.CommonUtil.getSettingsHelper().duplicateAssetAllowed) {
                return;
            }
        } catch (Exception e){
            // do nothing and allow to continue //
        }
        // Any existing entry with the same client asset id counts as a duplicate. An empty or null
        // result lets creation go ahead.
        List<IIdentifier> assets = assetManager.getByAssetId(params.getAssetId());

        // if we have any assets returned here, the asset must be a duplicate.
        if(assets != null && assets.size() > 0)
            throw new DuplicateAssetException(params.getAssetId());
    }

    private static class HlsAssetProcessor extends AddAssetProcessor{

        private HlsAssetProcessor(AssetParams params, IInternalAssetManager assetManager, IParsingServiceManager parsingServiceManager){
            super(params,assetManager, parsingServiceManager);
        }

        @Override
        protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {

            // Guards the cast below; a mismatch is reported to the observer as code 8.
            if(!(params  instanceof HLSAssetBuilder.HLSAssetParams)){
                throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
            }

            HLSAssetBuilder.HLSAssetParams hlsParams = (HLSAssetBuilder.HLSAssetParams) params;

            // Unlike the MPD path, the HLS path passes downloadKeys and has no audio bitrate
            // argument.
            return assetManager.createHLSSegmentedAsset
                    (hlsParams.getAssetId(),
                            hlsParams.getManifestUrl().toString(),
                            hlsParams.metadata,
                            hlsParams.downloadKeys,
                            hlsParams.addToQueue(),
                            hlsParams.supportsFastPlay(),
                            hlsParams.getAdSupport(),
                            hlsParams.getDesiredVideoBitrate(),
                            hlsParams.getExpireAfterDownload(),
                            hlsParams.getExpireAfterPlay(),
                            hlsParams.getAvailabilityWindowStart(),
                            hlsParams.getAvailabilityWindowEnd(),
                            hlsParams.getAssetDownloadLimit());
        }

    }

    private static class MpdAssetProcessor extends AddAssetProcessor{

        private MpdAssetProcessor(AssetParams params, IInternalAssetManager assetManager, IParsingServiceManager parsingServiceManager){
            super(params, assetManager, parsingServiceManager);
        }

        @Override
        protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {

            if(!(params instanceof MPDAssetBuilder.MPDAssetParams)) {
                throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
            }

            MPDAssetBuilder.MPDAssetParams mpdParams = (MPDAssetBuilder.MPDAssetParams)params;

            // The MPD path passes a desired audio bitrate in addition to the video bitrate, and
            // has no download keys argument.
            return assetManager.createMPDSegmentedAsset
                    (mpdParams.getAssetId(),
                            mpdParams.getManifestUrl().toString(),
                            mpdParams.metadata,
                            mpdParams.addToQueue(),
                            mpdParams.supportsFastPlay(),
                            mpdParams.getAdSupport(),
                            mpdParams.getDesiredVideoBitrate(),
                            mpdParams.getDesiredAudioBitrate(),
                            mpdParams.getExpireAfterDownload(),
                            mpdParams.getExpireAfterPlay(),
                            mpdParams.getAvailabilityWindowStart(),
                            mpdParams.getAvailabilityWindowEnd(),
                            mpdParams.getAssetDownloadLimit());
        }
    }

    /**
     * Unchecked so it can leave throwIfDuplicateAssetId without a throws clause. It is private, so
     * only this class can raise or catch it.
     */
    private static class DuplicateAssetException extends RuntimeException {
        public final String assetId;

        public DuplicateAssetException(String assetId){
            super(assetId + " already exists in Virtuoso catalog. Duplicate assets are not allowed");
            this.assetId = assetId;
        }
    }
}
