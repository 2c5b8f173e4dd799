/*
 * Bridges React Native JavaScript to the Virtuoso download engine. startEngine must run first: it
 * builds the engine, applies storage and network settings and registers two observers, because
 * every other method reads the virtuoso field it assigns. startup then opens the backplane session
 * with the caller's JWT, the download methods queue file or HLS assets, and the remaining methods
 * delete, query or report through promises. Engine queue callbacks reach the nested
 * AssetQueueObserver, which turns them into device events. The static reactContext is shared by
 * the module and that observer, since the observer is a static class with no outer instance.
 */
package com.dallaren;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.briridor.common.Common;
import com.briridor.common.utility.CommonUtil;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.builders.FileAssetBuilder;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

@ReactModule(name = BriridorModule.NAME)
public class BriridorModule extends ReactContextBaseJavaModule {
    public static final String NAME = "Briridor";
    /**
     * Static so the static AssetQueueObserver can emit events; each new module instance overwrites
     * it, so events go through whichever context was built last.
     */
    private static ReactApplicationContext reactContext = null;

    /**
     * Created in startEngine and again in onResume if still null; the same instance is registered
     * with the engine each time.
     */
    private AssetQueueObserver queueObserver;
    /**
     * Holds the one-shot backplane listener so the lambda can unregister itself by this reference
     * and then clear it.
     */
    private Observers.IBackplaneObserver kickstartObserver = null;
    private Virtuoso virtuoso;
    /**
     * Boxed flags compared with == false and !, so they must never be set to null or unboxing
     * throws.
     */
    private Boolean hasStarted = false;
    private Boolean hasInitialized = false;

    public BriridorModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;

        // Logging priority is set to Log.ERROR before the logger is switched on, both through the
        // application context rather than the React context.
        CommonUtil.LoggerHelper.updateLoggerPriority(Log.ERROR,reactContext.getApplicationContext());
        CommonUtil.LoggerHelper.enableLogger(true,reactContext.getApplicationContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void startEngine(String appID, String secretKey, String analyticsURL) {
        // The engine is built only while hasInitialized is false; because the flag is set only on
        // the status == 0 branch, a call that saw another status builds a fresh Virtuoso on the
        // next call.
        if (hasInitialized == false) {

            try {
                // Assigns the field every other method relies on; until this line runs, virtuoso
                // is null.
                virtuoso = new Virtuoso( reactContext.getApplicationContext());
                queueObserver = new AssetQueueObserver(virtuoso);
                // Read before any settings change; only this value decides whether the observers
                // are registered and hasInitialized is set.
                int status = virtuoso.getBackplane().getAuthenticationStatus();

                //Initial settings
                virtuoso.getSettings().setCellularDataQuota(-1);         // unlimited
                virtuoso.getSettings().setBatteryThreshold(0f);
                virtuoso.getSettings().setResetOnContentSizeChange(true);
                // 2*1024*1024 evaluates to 2,097,152 in whatever unit the settings API uses.
                virtuoso.getSettings().setMaxStorageAllowed(2*1024*1024);

                //If status is 0, we can startup, otherwise we must wait
                if(status == 0) {
                    // Once authentication completes, kickstart the first queued download
                    // and stop listening for backplane events.
                    kickstartObserver = (msgId, error_code, obj) -> {
                        // The lambda ignores every other message and error code, so it stays
                        // registered until this exact pair arrives.
                        if (msgId == 1 && error_code == 0) {
                            IQueue q = virtuoso.getAssetManager().getQueue();
                            if (q.size() > 0) {
                                Cursor cursor = q.getCursor();
                                try {
                                    // Only the first row of the queue cursor is read; its "_id"
                                    // column is looked up by name and getColumnIndexOrThrow throws
                                    // if the column is absent, with the finally still closing the
                                    // cursor.
                                    cursor.moveToFirst();
                                    String assetID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                                    IAsset asset = (IAsset) virtuoso.getAssetManager().get(assetID);
                                    // Pausing and then resuming the same asset is how the first
                                    // queued download is restarted; the two calls must stay in
                                    // this order.
                                    virtuoso.getAssetManager().pauseDownload(asset);
                                    virtuoso.getAssetManager().resumeDownload(asset);
                                } finally {
                                    cursor.close();
                                }
                            }
                            // Unregistering and nulling the field makes the observer run its body
                            // at most once per engine.
                            virtuoso.removeObserver(kickstartObserver);
                            kickstartObserver = null;
                        }
                    };
                    // The kickstart observer is added before onResume and the queue observer after
                    // it.
                    virtuoso.addObserver(kickstartObserver);
                    virtuoso.onResume();
                    virtuoso.addObserver(queueObserver);
                    // Set only after both observers are registered, so an exception anywhere above
                    // leaves the flag false and the catch just logs.
                    hasInitialized = true;
                }
            } catch (Exception e) {
                Log.e("com.example","Exception: "+e.toString());
            }
        }
    }

    @ReactMethod
    public void startup(String briridorJWT,String briridorBackpane) {
        // hasStarted guards against a second session; like hasInitialized it becomes true only
        // when the status check passes.
        if (!hasStarted) {

            try {
                // Reads the status again here rather than reusing the value seen in startEngine;
                // if startEngine never ran, virtuoso is null and the resulting exception is logged
                // by the catch below.
                int newStatus = this.virtuoso.getBackplane().getAuthenticationStatus();
                if (newStatus == 0) {
                    String device_id = virtuoso.getBackplane().getSettings().getDeviceId();

                    // The device ID comes from the backplane settings, and the JWT and backplane
                    // arguments are passed through unchanged, with null in the other two
                    // positions.
                    virtuoso.startup(device_id, null,briridorJWT,briridorBackpane,null);
                    hasStarted = true;
                }
            }
            catch (Exception e) {
                Log.e("com.example", "Startup exception: "+e.toString());
            }
        }
    }

    // this will add the actual file to the queue
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean download(String remoteURL, String newAssetID, String assetMetadata) {
        // Runs synchronously on the JS thread because of isBlockingSynchronousMethod, so the
        // boolean returns straight to the caller; only a malformed URL leaves it false, and any
        // other exception propagates.
        boolean result = false;
        URL url = null;
        try {
            url = new URL(remoteURL);

            FileAssetBuilder.FileAssetParams params = new FileAssetBuilder()
                    .assetId(newAssetID)
                    .manifestUrl(url)

                    .addToQueue(true)
                    .withMetadata(assetMetadata)
                    .build();

            // result becomes true as soon as this call returns, without checking what the asset
            // manager did with the params.
            virtuoso.getAssetManager().createFileAsset(params);
            result = true;
        } catch (MalformedURLException e) {
            // Do nothing, result should already be set to false
        }
        return result;
    }

    // this will add the HLS asset to the queue
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean downloadHLS(String remoteURL, String newAssetID, String assetMetadata, int requestedBitrate) {
        boolean result = false;
        URL url = null;
        try {
            url = new URL(remoteURL);

            HLSAssetBuilder.HLSAssetParams params = new HLSAssetBuilder()
                    .assetId(newAssetID)
                    .manifestUrl(url)
                    .desiredVideoBitrate(requestedBitrate)

                    .addToQueue(true)
                    .withMetadata(assetMetadata)
                    .build();

            // As with download, true here only means the URL parsed and this call returned; the
            // requested bitrate is handed to the builder unchanged.
            virtuoso.getAssetManager().createHLSSegmentedAssetAsync(params);
            result = true;
        } catch (MalformedURLException e) {
            // Do nothing, result should already be set to false
        }
        return result;
    }

    /**
     * Emits on the JS device event emitter; the module uses it only for the cancel event, while
     * engine events go through the observer's copy.
     */
    public void sendEvent(String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);

    }

    // this returns a map with the assetId as the key and the asset's details as the value
    @ReactMethod
    public void listAssets(Promise promise) {

        // Reads the downloaded list, not the queue; the cursor starts before the first row, so
        // moveToNext visits every row including the first.
        Cursor c = virtuoso.getAssetManager().getDownloaded().getCursor();
        WritableNativeMap assetDict = new WritableNativeMap();

        try {

            while (c.moveToNext()) {
                // I just need the key-values for now, not all the tuples
                int idIDX = c.getColumnIndex("assetId");
                // If the cursor has no assetId column, every row is skipped and an empty map
                // resolves.
                if (idIDX >= 0) {
                    int filePathIDX = c.getColumnIndex("filePath");
                    int contentTypeIDX = c.getColumnIndex("contentType");

                    WritableNativeMap assetValue = new WritableNativeMap();
                    String assetID = c.getString(idIDX);
                    assetValue.putString("assetID", assetID);
                    // A missing filePath column yields an empty string and a missing contentType
                    // column yields "UNKNOWN", so each entry always has all three keys.
                    assetValue.putString("filePath", (filePathIDX >= 0 ? c.getString(filePathIDX) : ""));
                    assetValue.putString("contentType", (contentTypeIDX >= 0 ? assetTypeToString(c.getInt(contentTypeIDX)) : "UNKNOWN"));
                    // Entries are keyed by assetID, so the JS side looks assets up by that string.
                    assetDict.putMap(assetID, assetValue);
                }
            }
            // Resolves even when no rows matched, giving an empty map rather than a rejection.
            promise.resolve(assetDict);
        } catch (Exception e) {
            promise.reject(e.getClass().getCanonicalName(), "listAssets error", e);
        } finally {
            // The cursor is closed after both resolve and reject.
            c.close();
        }
    }

    @ReactMethod
    public void cancelDownload(String assetID) {
        // The cancel event is sent after deleteDownload whether or not any asset matched the ID.
        deleteDownload(assetID);
        WritableMap params = Arguments.createMap();
        params.putString("assetID", assetID);
        sendEvent("downloadAssetCancelled", params);
    }

    @ReactMethod
    public void deleteDownload(String assetID) {
        // Lookup is by the public asset ID; only the first match is deleted, using its internal
        // getId() value rather than the asset ID string.
        List<IIdentifier> assets = virtuoso.getAssetManager().getByAssetId(assetID);

        if (assets != null && assets.size() > 0) {
            IIdentifier aIdent = assets.get(0);
            virtuoso.getAssetManager().delete(aIdent.getId());
        }
    }

    @ReactMethod
    public void deleteAllDownloads(Promise promise) {
        try {
            virtuoso.getAssetManager().deleteAll();
            // Resolves with a fixed message; failures reject with the exception text as the only
            // argument.
            promise.resolve("Sucessfully deleted all downloads");
        } catch (Exception e) {
            promise.reject("Exception from delete all: " + e.toString());
        }
    }

    @ReactMethod
    public void cancelAllPendingDownloads(Promise promise) {
        try {
            // Flush the queue to drop the pending downloads
            virtuoso.getAssetManager().getQueue().flush();
            // Flushing the queue leaves already-downloaded assets alone, unlike
            // deleteAllDownloads.
            promise.resolve("Successfully flushed queue");
        } catch (Exception e) {
            promise.reject("Exception from cancel all pending downloads: " + e.toString());
        }
    }


    @ReactMethod
    public void updateUserNickname(String nickName, Promise promise) {
        try {
            virtuoso.getBackplane().changeNickname(nickName);
            promise.resolve("Successfully set Briridor backplane nickname");
        } catch (BackplaneException e) {
            promise.reject("Unable to set Briridor backplane nickname : " + e.toString());
        }
    }

    @ReactMethod
    public void updateExternalDeviceID(String newDeviceID, Promise promise) {
        try {
            virtuoso.getBackplane().changeExternalDeviceId(newDeviceID);
            promise.resolve("Successfully set Briridor backplane external ID");
        } catch (BackplaneException e) {
            promise.reject("Unable to set Briridor backplane external device ID :" + e.toString());
        }
    }

    @ReactMethod
    public void getBackplaneDeviceID(Promise promise) {
        String backplaneDeviceID = null;
        try {
            backplaneDeviceID = virtuoso.getBackplane().getSettings().getDeviceId();
            promise.resolve(backplaneDeviceID);
        } catch (Exception e) {
            promise.reject("Unable to get Briridor device ID : " + e.toString());
        }
    }

    @ReactMethod
    public void getBriridorSettings(Promise promise) {
        try {
            String ServiceStatusStr = "";



            // Maps the numeric service status to a label; 1 and any value not listed fall to the
            // default and read as "IDLE".
            switch (virtuoso.getService().getStatus()) {
                case 0:
                    ServiceStatusStr = "DOWNLOADING";
                    break;
                case 2:
                    ServiceStatusStr = "IDLE";
                    break;
                case 3:
                    ServiceStatusStr = "DISABLED";
                    break;
                case 4:
                    ServiceStatusStr = "BLOCKED";
                    break;
                case 5:
                    ServiceStatusStr = "ERROR";
                    break;
                case 6:
                    ServiceStatusStr = "AUTH_FAILURE";
                    break;
                default:
                    ServiceStatusStr = "IDLE";
                    break;

            }
            // One comma-separated "key:value" string is resolved instead of a map;
            // blockedReasonFlag uses %d so it must stay an integer, every boolean becomes "T" or
            // "F", and the rest print through %s.
            promise.resolve(String.format(
                    "ServiceStatus:%s,BPDeviceID:%s,blockedReasonFlag:%d,MaxStorage:%s,CellDataQuota:%s,Headroom:%s,CellDataQuotaOK:%s,DiskPermissionOK:%s,StorageUsed:%s,utilCellDataQuo:%s,DownloadLimitOK:%s,DiskStatusOK:%s",
                    ServiceStatusStr,virtuoso.getBackplane().getSettings().getDeviceId(),
                    virtuoso.getBlockedReasonFlags(),
                    virtuoso.getSettings().getMaxStorageAllowed(),
                    virtuoso.getSettings().getCellularDataQuota(),
                    virtuoso.getSettings().getHeadroom(),
                    virtuoso.isCellularDataQuotaOK() ? "T": "F",
                    virtuoso.isDiskPermissionOK() ? "T" : "F",
                    virtuoso.getStorageUsed(),
                    virtuoso.getUtilizedCellularDataQuota(),
                    virtuoso.isDownloadLimitOK() ? "T" : "F",
                    virtuoso.isDiskStatusOK() ? "T": "F"
                 ));
            }
        catch (Exception e) {
            promise.reject("Logging Settings Error : " + e.toString());
        }
    }

    @ReactMethod
    public void disableAutoAnalytics(Boolean shouldDisable) {
    }

    @ReactMethod
    public void setAdConsent(Boolean gpcOn) {
        // True sets a single global header, Sec-GPC: 1, on engine requests; false removes all
        // global headers by passing null.
        if (gpcOn) {
            Bundle headers = new Bundle();
            headers.putString("Sec-GPC", "1");
            virtuoso.getSettings().setGlobalRequestHeaders(headers);
        } else {
            virtuoso.getSettings().setGlobalRequestHeaders(null);
        }
    }

    @ReactMethod
    public void setDownloadRateLimits(int downloadLimit, int burstLimit, int burstInterval) {
    }

    @ReactMethod
    public void onResume() {
        // Resumes the engine before re-adding the queue observer, the same order startEngine uses.
        virtuoso.onResume();

        // Covers the case where startEngine never reached the observer creation.
        if (queueObserver == null)
            queueObserver = new AssetQueueObserver(virtuoso);

        virtuoso.addObserver(queueObserver);
    }

    @ReactMethod
    public void onPause() {
        // Only pauses the engine; the queue observer stays registered.
        virtuoso.onPause();
    }

    @ReactMethod
    public void getAssetProperties(String assetID, Promise promise) {
        WritableNativeMap map;
        try {
            int contentType;
            int size = 0;
            String path = "";
            // Not found, an empty list or a null first element each resolve null rather than
            // rejecting.
            List<IIdentifier> assets = virtuoso.getAssetManager().getByAssetId(assetID);

            if (assets == null || assets.isEmpty()) {
                promise.resolve(null);
                return;
            }

            IIdentifier aIdent = assets.get(0);
            if (aIdent == null) {
                promise.resolve(null);
                return;
            }
            map = new WritableNativeMap();
            contentType = aIdent.getType();
            map.putString("contentType", assetTypeToString(contentType));
            // Type 4 is cast to ISegmentedAsset and reports expected size, type 1 is cast to
            // IAsset and reports current size, and other types leave size at 0.
            if (contentType == 4) {
                // check for segmented assets
                size = (int) ((ISegmentedAsset)aIdent).getExpectedSize();
            }
            if (contentType == 1) {
                // The long size is narrowed to int, so values above Integer.MAX_VALUE wrap around
                // in the resolved string.
                size = (int) ((IAsset)aIdent).getCurrentSize();
            }

            // Size goes to JS as a decimal string, for example 1048576 becomes "1048576".
            map.putString("size", Integer.toString(size));
            if (contentType == 1){
                // check for completed assets
                IFile file = (IFile)aIdent;
                // The path is filled only for type 1 when the download status equals 10; in every
                // other case filePath is an empty string.
                boolean isDownloaded = file.getDownloadStatus() == 10;
                path = isDownloaded ? file.getFilePath() : "";
            }

            map.putString("filePath", path);
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject(e.getClass().getCanonicalName(), "getAssetProperties failed", e);
        }
    }

    // all the supported asset type values
    String assetTypeToString (int assetType) {
        // Shared by listAssets and getAssetProperties; any value other than 0, 1 or 4 becomes
        // "UNKNOWN".
        switch (assetType) {
            case 0:
                return "IDENTIFIER";
            case 1:
                return "FILE_IDENTIFIER";
            case 4:
                return "SEGMENTED_ASSET_IDENTIFIER";
            default:
                return "UNKNOWN";
        }
    }

    @ReactMethod
    public void getAssetStatus(String assetID, Promise promise) {
        try {
            // -1 is the result when no asset matches.
            int resultValue = -1;

            List<IIdentifier> assets = virtuoso.getAssetManager().getByAssetId(assetID);

            if(assets != null && assets.size() > 0) {

                IIdentifier aIdent = assets.get(0);

                if (aIdent != null) {
                    // The first match is always cast to IFile; an identifier of another type
                    // throws here and the catch rejects.
                    IFile theFile = (IFile) aIdent;
                    resultValue = theFile.getDownloadStatus();
                }
            }
            // Status 10 is reported as -1, the same value as not found, and every other status
            // passes through as is.
            switch (resultValue) {
                case 10 :
                    promise.resolve(-1);
                    break;
                default :
                    promise.resolve(resultValue);

            }

        } catch (Exception e) {
            promise.reject("getAssetStatus Error : " + e.toString());
        }
    }

    @ReactMethod
    public void getOfflineHLSURL(String assetID, Promise promise)  {
        try {
            List<IIdentifier> assets = virtuoso.getAssetManager().getByAssetId(assetID);
            if (assets == null || assets.isEmpty()) {
                promise.reject("not found", "getOfflineHLSURL error: asset not found");
                return;
            }

            // The first match is cast to IAsset and its playback URL is resolved as a string; a
            // null element rejects with the same "not found" code as an empty list.
            IAsset av = (IAsset) assets.get(0);
            if (av != null)
                promise.resolve(av.getPlaybackURL().toString());
            else
                promise.reject("not found", "getOfflineHLSURL error: asset not found");
        } catch (Exception e) {
            promise.reject(e.getClass().getCanonicalName(), "getOfflineHLSURL error", e);
        }
    }

    /**
     * Implements the engine queue callbacks and forwards four of them as device events, each
     * carrying the asset's assetID string.
     */
    static class AssetQueueObserver implements Observers.IQueueObserver {
        /**
         * Kept only so the progress event can report disk status.
         */
        Virtuoso virtuoso;

        public AssetQueueObserver(Virtuoso v)
        {
            virtuoso = v;
        }

        /**
         * Uses the static reactContext, which is why that field is static.
         */
        public void sendEvent(String eventName, WritableMap params) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);

        }

        @Override
        public void engineStartedDownloadingAsset(IIdentifier theIdent) {
            // Every callback casts the identifier to IAsset before reading it.
            IAsset asset = (IAsset)theIdent;
            WritableMap params = Arguments.createMap();
            params.putString("assetID", asset.getAssetId().toString());
            sendEvent("downloadEngineDidStartDownloadingAsset", params);

        }

        @Override
        public void enginePerformedProgressUpdateDuringDownload(IIdentifier theIdent) {
            IAsset asset = (IAsset)theIdent;
            WritableMap params = Arguments.createMap();
            // The size is divided by 1,048,576 before the cast to int. For example 5,767,168
            // gives 5.
            int currentSize = (int)(asset.getCurrentSize()/(1024*1024));

            // Progress update contains {% complete, assetID, progress text, disk status}
            params.putInt("percentComplete", (int)(asset.getFractionComplete() * 100));
            // getAssetId() is converted with toString(), which suits whatever type the engine
            // returns.
            params.putString("assetID", asset.getAssetId().toString());
            // The text joins the unrounded percentage with the whole-size figure, for example a
            // fraction of 0.5 and a size of 3,145,728 give "50.0 % 3MB", while percentComplete
            // above holds the truncated 50.
            params.putString("progress", (asset.getFractionComplete() * 100) + " % " + currentSize + "MB");
            // Read at the moment of each progress update, so JS sees the current disk state with
            // every event.
            params.putBoolean("isDiskOK", virtuoso.isDiskStatusOK());
            sendEvent("downloadEngineProgressUpdatedForAsset", params);
        }

        @Override
        public void engineCompletedDownloadingAsset(IIdentifier theIdent) {
            IAsset asset = (IAsset)theIdent;
            asset.getAssetId();
            WritableMap params = Arguments.createMap();
            params.putString("assetID", asset.getAssetId().toString());
            sendEvent("downloadEngineDidFinishDownloadingAsset", params);
        }

        @Override
        public void engineEncounteredErrorDownloadingAsset(IIdentifier theIdent) {
            IAsset asset = (IAsset) theIdent;
            asset.getAssetId();

            // The error text comes from the engine's own status-to-string conversion of the
            // asset's download status at the time of the callback.
            String errorTxt = Common.AssetStatus.AssetStatusToString(asset.getDownloadStatus());
            WritableMap params = Arguments.createMap();
            params.putString("assetID", asset.getAssetId().toString());
            params.putString("error", errorTxt);
            sendEvent("downloadEngineDidEncounterErrorForAsset", params);
        }

        @Override
        public void engineUpdatedQueue() {}

        @Override
        public void engineEncounteredErrorParsingAsset(String assetID) {
        }
    }
}
