/*
 * Turns a backplane reply to a download-permission request, made of an integer status code and an
 * optional JSON body, into a record of whether the download is allowed, the account and asset
 * limits, and per-device download counts. The JSON constructor first maps the status code to a
 * permission code. It then reads the limits and the "account" and "asset" objects, and two parse
 * helpers fill the per-device lists from them. Last, it may turn an allowed result into a denial
 * when the body explicitly says download_allowed is false. Instances can also be restored from a
 * Base64 serialized form or built from three numbers.
 */
package com.briridor.virtuososdk.backplane;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This response is used by applications to represent the result of requesting permission to download
 *  content.   It reflects that the backplane and by extension the account backend may deny a download
 *  due to rules of account type, eligibility for a download, or total downloads across devices.
 */
public final class AssetPermissionResponse implements IAssetPermission {

    private static final long serialVersionUID = 596208465066242890L;
    /**
     * Integer.MIN_VALUE marks a value never set. For example, mAccountTotal keeps it when the JSON
     * body has no "account" object. The three limit fields instead become -1 whenever a body is
     * present but the key is missing.
     */
    protected int mPermissionCode = Integer.MIN_VALUE;
    protected int mAccountTotal = Integer.MIN_VALUE;
    protected int mAssetTotal = Integer.MIN_VALUE;
    protected boolean mCanDownload = false;
    protected int mResponseCode = Integer.MIN_VALUE;
    protected int mResponseMDA = Integer.MIN_VALUE;
    protected int mResponseMAD = Integer.MIN_VALUE;
    protected int mResponseMAC = Integer.MIN_VALUE;
    protected String mResponseCustomMessage = null;
    /**
     * List of objects that contain total downloads for each device.
     */
    protected final List<IDownloadsPerDevice> mAccountDownloadsPerDevice = new ArrayList<>();
    /**
     * List of objects that contain total downloads for each device for a single asset.
     */
    protected final List<IAssetDownloadsPerDevice> mAssetDownloadsPerDevice = new ArrayList<>();

    /**
     * Each other constructor runs this first, so every instance starts from the MIN_VALUE defaults
     * and empty lists.
     */
    protected AssetPermissionResponse() {
    };

    /**
     * The constructor that allows Permission Response to be built for a result returned
     * from the backplane.
     */
    AssetPermissionResponse(JSONObject jsonObject, int code) {
        this();

        // The raw code is kept separately from the mapped permission code because getAssetStatus
        // maps it again in its own way, and the override below may replace it.
        mResponseCode = code;

        // Known backend codes map to fixed permission codes; anything else is split by sign. For
        // example, code 5 gives 16 and code -10 gives -2, the same as -63.
        switch(code) {
            case 0:
                this.mPermissionCode = 0;
                break;
            case -61:
                this.mPermissionCode = 13;
                break;
            case -62:
                this.mPermissionCode = 14;
                break;
            case -64:
                this.mPermissionCode = 17;
                break;
            case -63:
                this.mPermissionCode = -2;
                break;

                default:
                    if(code > 0)
                        this.mPermissionCode = 16;
                    else
                        this.mPermissionCode = -2;
        }

        if(jsonObject != null) {

            // Presence is checked separately because optBoolean also returns false for a missing
            // key, and the override at the end must apply only when the key was really sent.
            boolean downloadAllowedKeyExists = jsonObject.has("download_allowed");
            mCanDownload = jsonObject.optBoolean("download_allowed", false);
            /**
             * Max downloads per account
             */
            mResponseMDA = jsonObject.optInt("account_max", -1);
            /**
             * Max total downloads for a particular asset.
             */
            mResponseMAD = jsonObject.optInt("asset_max", -1);
            /**
             * Max copies available allowed on system.
             */
            mResponseMAC = jsonObject.optInt("copies_max", -1);

            /**
             * Get account downloads
             */
            JSONObject obj1 = jsonObject.optJSONObject("account");
            /**
             * Get asset downloads
             */
            JSONObject obj2 = jsonObject.optJSONObject("asset");

            if(obj1!=null){
                // optInt without a default yields 0 when total_downloads is absent, unlike the
                // per-device entries, which fall back to MIN_VALUE.
                mAccountTotal = obj1.optInt("total_downloads");
                parseAccountDownloads(obj1.optJSONArray("downloads"), mAccountDownloadsPerDevice);
            }

            if(obj2!=null){
                mAssetTotal = obj2.optInt("total_downloads");
                parseAssetDownloads(obj2.optJSONArray("downloads"),mAssetDownloadsPerDevice);
            }

            /**
             * Message received from the backend.
             */
            if(mPermissionCode==16){
                // Only a positive backend code reaches here, since only that maps to 16 at this
                // point. The -300 override below comes later, so it never picks up a
                // response_string and friendlyName falls back to the generic text.
                JSONObject obj3 =jsonObject.optJSONObject("response_header");
                if(obj3!=null)
                    mResponseCustomMessage = obj3.optString("response_string");
            }

            // A success code can still be denied by the body. For example, code 0 with
            // {"download_allowed":false} ends with response code -300 and permission 16, so
            // isPermitted returns false.
            if(downloadAllowedKeyExists && !mCanDownload && mPermissionCode==0){
                mResponseCode =-300;
                mPermissionCode = 16;
            }

        }

    }

    /**
     * Array items that are not JSON objects are skipped. Missing counts become MIN_VALUE, and a
     * missing device falls to optString's default. The raw List lets the same call fill the typed
     * asset list.
     */
    private void parseAssetDownloads(JSONArray array, List list){
        if(array!=null) {
            int counter =array.length();
            for(int i =0; i<counter;i++){
                JSONObject o = array.optJSONObject(i);
                if(o!=null){
                    list.add(new AssetDeviceDownloads(o.optString("device"), o.optInt("total_downloads", Integer.MIN_VALUE), o.optInt("current_downloads", Integer.MIN_VALUE), o.optInt("pending_downloads", Integer.MIN_VALUE)));
                }
            }
        }

    }

    /**
     * Same walk as parseAssetDownloads, but each entry keeps only the device and its total.
     */
    private void parseAccountDownloads(JSONArray array, List list){
        if(array!=null) {
            int counter =array.length();
            for(int i =0; i<counter;i++){
                JSONObject o = array.optJSONObject(i);
                if(o!=null){
                    list.add(new DeviceDownloads(o.optString("device"), o.optInt("total_downloads", Integer.MIN_VALUE)));

                }
            }
        }
    }

    /**
     * As a non-static inner class, each entry holds a reference to its enclosing response, so
     * serializing an entry also brings that response along.
     */
    private class DeviceDownloads implements IDownloadsPerDevice, Serializable{
        private static final long serialVersionUID = -8769923656940229202L;
        protected String deviceId = null;
        protected int totalDownloads = Integer.MIN_VALUE;

        private DeviceDownloads(){}

        private DeviceDownloads(String deviceId, int totalDownloads){
            this();
            this.deviceId = deviceId;
            this.totalDownloads = totalDownloads;
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public int getTotalDeviceDownloads() {
            return totalDownloads;
        }

        @Override
        public String toString(){
            return "{ \"mDeviceId\":\""+deviceId+"\", \"mTotalDownloads\":"+totalDownloads+"}";
        }
    }

    /**
     * Extends DeviceDownloads, so asset entries also answer getDeviceId and
     * getTotalDeviceDownloads, with current and pending counts added.
     */
    private class AssetDeviceDownloads extends DeviceDownloads implements IAssetDownloadsPerDevice, Serializable{

        private static final long serialVersionUID = 3147918266926855465L;
        private int currentDownloads = Integer.MIN_VALUE;
        private int pendingDownloads = Integer.MIN_VALUE;

        private AssetDeviceDownloads(String deviceId, int totalDownloads, int currentDownloads, int pendingDownloads){
            super(deviceId, totalDownloads);
            this.currentDownloads = currentDownloads;
            this.pendingDownloads = pendingDownloads;
        }

        @Override
        public int getCurrentDownloads() {
            return currentDownloads;
        }

        @Override
        public int getPendingDownloads() {
            return pendingDownloads;
        }

        @Override
        public String toString(){
            return "{ \"mDeviceId\":\""+deviceId+"\", \"mTotalDownloads\":"+totalDownloads+", \"mCurrentDownloads\":"+currentDownloads+", \"mPendingDownloads\":"+pendingDownloads+"}";
        }
    }

    /**
     * The deserialized object is cast directly, so a payload of another type throws
     * ClassCastException here.
     */
    public static AssetPermissionResponse fromBase64(String base64Permission) {
        return (AssetPermissionResponse) Common.Base64Serialization.deserialize(base64Permission);
    }

    public static AssetPermissionResponse fromJson(JSONObject jsonPermission, int code) {
        return new AssetPermissionResponse(jsonPermission,code);
    }

    @Override
    public int getPermission() {
        return mPermissionCode;
    }

    @Override
    public String friendlyName() {
        // A custom message read from the backend's response_header takes priority over the generic
        // text for the permission code.
        if (mResponseCustomMessage != null)
            return mResponseCustomMessage;
        else
            return IAssetPermission.PermissionCode.friendlyName(
                    mPermissionCode);

    }

    @Override
    public List<IDownloadsPerDevice> getAccountDownloadsPerDevice(){
        return mAccountDownloadsPerDevice;
    }

    @Override
    public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice(){
        return mAssetDownloadsPerDevice;
    }

    @Override
    public int getAssetStatus() {
        // Maps the raw response code, not the permission code, and differs from the constructor's
        // mapping: 0 gives 1, and -63 and other negatives give 15 instead of -2. After the -300
        // override, this returns 15.
        switch(mResponseCode) {
            case 0:
                return 1;
            case -61:
                return 13;
            case -62:
                return 14;
            case -63:
                return 15;
            case -64:
                return 17;
            default:
                if(mResponseCode>0)
                    return 16;
                else
                    return 15;
        }
    }

    @Override
    public int getTotalDownloadsOnAccount() {
        return mAccountTotal;
    }

    @Override
    public int getTotalDownloadsOfAssetAcrossAccount() {
        return mAssetTotal;
    }

    @Override
    public boolean isDenied() {
        return !isPermitted();
    }

    @Override
    public boolean isPermitted() {
        // Both -1 and 0 count as permitted. The JSON constructor never produces -1, but the
        // three-argument constructor can take it. An instance left at the MIN_VALUE default counts
        // as denied.
        return mPermissionCode == -1 || mPermissionCode == 0;
    }

    @Override
    public String toString() {

        // Only the lists, the permission code and the two totals are printed; the response code,
        // limits and message are left out.
        return "{AssetPermission:{" + "\"mAccountDownloadsPerDevice\":[" + deviceListToString(mAccountDownloadsPerDevice) + "]," +
                "\" mAssetDownloadsPerDevice\":[" + deviceListToString(mAssetDownloadsPerDevice) + "]," +
                "\" mPermissionCode\":" + mPermissionCode + ","+
                "\" mAccountTotal\":" + mAccountTotal + ","+
                "\" mAssetTotal\":" + mAssetTotal + "}";
    }

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public int getResponseMaxDownloadsPerAccount() {
        return mResponseMDA;
    }

    @Override
    public int getResponseMaxAssetDownloads() {
        return mResponseMAD;
    }

    @Override
    public int getResponseMaxAssetCopies() {
        return mResponseMAC;
    }

    /**
     * Joins each element's toString with commas and no trailing separator, so an empty list yields
     * an empty result and a single entry has no comma.
     */
    protected <T> String deviceListToString(List<T> list){
        StringBuffer sb =new StringBuffer();
        int length = list.size();
        for(int i=0;i<length;i++){
            sb.append(list.get(i));
            if(i<length-1){
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * The response code stays at MIN_VALUE, so getAssetStatus always takes the negative default
     * branch and returns 15. The limits also stay unset, and both lists stay empty.
     */
    public AssetPermissionResponse(int permission, int accountTotal, int assetTotal) {
        this();
        mPermissionCode = permission;
        mAccountTotal = accountTotal;
        mAssetTotal =assetTotal;
    }
}
