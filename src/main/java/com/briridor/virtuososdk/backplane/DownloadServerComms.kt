/*
 * Reads pending viewed, download-end and download-removed records from content-provider tables,
 * reports each batch to the server, and deletes the reported rows only when the reply has
 * requestOk true and error code 0. Each loader returns its rows together with the largest _id it
 * read. The matching report method then deletes rows with _id up to that value, so rows with a
 * larger _id remain for a later call. When CommonFunctions.usingLicenseKey() is true, no request
 * is sent and DownloadServerlessComms builds the response locally. downloadStart asks permission
 * for one asset, and it passes through only success or a small set of error codes.
 */
package com.briridor.virtuososdk.backplane

import android.content.Context
import android.database.Cursor

import com.briridor.common.CommonFunctions
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.backplane.data.AssetData
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.briridor.virtuososdk.backplane.data.DownloadRemovedData
import com.briridor.virtuososdk.backplane.internal.AssetsViewedRequest
import com.briridor.virtuososdk.backplane.internal.DownloadEndPermissionRequest
import com.briridor.virtuososdk.backplane.internal.DownloadRemovedRequest
import com.briridor.virtuososdk.backplane.internal.DownloadStartPermissionRequest
import com.briridor.virtuososdk.database.impl.provider.AssetViewed
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved

internal object DownloadServerComms {

    // load Viewed Assets from db
    private fun loadAssetsViewed(context : Context) : Pair<List<AssetData>, Int> {
        val assets = mutableListOf<AssetData>()
        // -1 means no row was read; the report methods test maxId > -1 and skip the delete in that
        // case.
        var maxId = -1
        var c: Cursor? = null
        try {
            // Queries every row and column of the viewed table with no filter or sort order.
            c = context.contentResolver.query(AssetViewed.Columns.CONTENT_URI(CommonUtil.authority), null, null, null, null)
            // A null cursor makes !! throw, and the catch below logs it, so the method returns an
            // empty list and -1.
            c!!.let { cursor ->
                val colId = cursor.getColumnIndex("_id")
                val colAssetId = cursor.getColumnIndex("assetId")
                val colUuid = cursor.getColumnIndex("uuid")
                val colTimestamp = cursor.getColumnIndex("timestamp")
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(colId)
                    val assetId = cursor.getString(colAssetId)
                    val uuid = cursor.getString(colUuid)
                    // Tracks the largest _id rather than the last one, so the later "_id <= maxId"
                    // delete covers every row read, whatever the cursor order.
                    if (id > maxId) maxId = id
                    val ts = cursor.getLong(colTimestamp)
                    assets.add(AssetData(assetId, uuid, ts))
                }
            }
        } catch (ex: Exception) {
            // Rows read before a failure stay in the list, and maxId keeps the largest _id among
            // them, so a partial batch can still be sent and deleted.
            Logger.e("Could not process outstanding assets viewed.", ex)
        } finally {
            // The cursor is closed in finally, so it is released whether or not reading threw.
            if (c != null && !c.isClosed) c.close()
        }
        // distinct() keeps the first of any equal entries in order. The log below counts before
        // deduplication, and maxId still covers the dropped duplicates, so they are deleted with
        // the rest.
        val assetsSub = assets.distinct()
        Logger.d("Retrieved ${assets.size} outstanding assets viewed")
        return Pair(assetsSub,maxId)
    }

    /*
     * Assets Viewed Request
     */
    @JvmStatic
    fun assetsViewed(context: Context): ServerResponse {
        // Get the assets
        val (assets, maxId) = loadAssetsViewed(context)
        if (assets.isEmpty()) {
            Logger.d("Skipping assets viewed request - no viewed assets")
            // Returned when there is nothing to send. Going by the field order used elsewhere, it
            // has cancelled true, requestOk false, and no body or error.
            return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
        }
        // In license-key mode the locally built success response passes the check below, so the
        // rows are deleted without any server call.
        val response: ServerResponse = if (CommonFunctions.usingLicenseKey()) {
            DownloadServerlessComms.createSimpleSuccessResponse()
        } else {
            val request = AssetsViewedRequest(assets)
            request.executeServerRequest(context)
        }

        // Both checks must pass. A null serverError or responseData makes the code comparison
        // false, and the rows are kept.
        if ((response.requestOk) && (response.serverError?.responseData?.code == 0)) {
            // DELETE From DB
            if (maxId > -1) {
                try {
                    // For example, if rows 3, 7 and 9 were read, maxId is 9 and rows with _id 9 or
                    // lower are deleted. A failed delete is only logged, so those rows are sent
                    // again on the next call.
                    val deleted = context.contentResolver.delete(AssetViewed.Columns.CONTENT_URI(CommonUtil.authority), "_id<= ?", arrayOf("$maxId"))
                    Logger.d("Removed $deleted outstanding assets viewed")
                } catch (ex: Exception) {
                    Logger.e("Could not remove assets viewed", ex)
                }
            }
        } else {
            // On failure the rows stay in the table for a retry, and the server response is
            // returned unchanged.
            val msg = response.serverError?.responseData?.message
            Logger.e("Assets Viewed Request failed. Error : $msg")
        }
        return response
    }

    // load Download Ends from db
    private fun loadDownloadEnds(context : Context) : Pair<List<DownloadEndData>, Int> {
        val assets = mutableListOf<DownloadEndData>()
        var maxId = -1
        var c: Cursor? = null
        try {
            // Unlike the viewed loader, a null cursor here skips the block without an exception
            // and yields an empty list.
            c = context.contentResolver.query(OutstandingDownloadEnds.Columns.CONTENT_URI(CommonUtil.authority), null, null, null, null)
            c?.let { cursor ->
                val colAssetId = cursor.getColumnIndex("assetId")
                val colUuid = cursor.getColumnIndex("uuid")
                val colReason = cursor.getColumnIndex("reason")
                val colId = cursor.getColumnIndex("_id")

                while (cursor.moveToNext()) {
                    val assetId = cursor.getString(colAssetId)
                    val uuid = cursor.getString(colUuid)
                    val reason = cursor.getString(colReason)
                    // Rows are kept in query order and are not deduplicated, unlike the viewed
                    // assets.
                    val addAsset = DownloadEndData(assetId,uuid,reason)
                    val id = cursor.getInt(colId)
                    if (id > maxId) maxId = id
                    assets.add(addAsset)
                }
            }
        } catch (ex: Exception) {
            Logger.e("Could not process outstanding downloads end.", ex)
        }finally {
            if (c != null && !c.isClosed) c.close()
        }
        Logger.d("Retrieved ${assets.size} outstanding assets")
        return Pair(assets,maxId)
    }

    @JvmStatic
    fun downloadComplete(context: Context): ServerResponse {
        // Get the assets
        val (assets, maxId) = loadDownloadEnds(context)
        if (assets.isEmpty()) {
            Logger.d("Skipping download complete request - no assets")
            return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
        }
        val response: ServerResponse = if (CommonFunctions.usingLicenseKey()) {
            DownloadServerlessComms.createSimpleSuccessResponse()
        } else {
            val request = DownloadEndPermissionRequest(assets)
            request.executeServerRequest(context)
        }

        if ((response.requestOk) && (response.serverError?.responseData?.code == 0)) {
            // DELETE From DB
            if (maxId > -1) {
                try {
                    val deleted = context.contentResolver.delete(OutstandingDownloadEnds.Columns.CONTENT_URI(CommonUtil.authority), "_id<= ?", arrayOf("$maxId"))
                    Logger.d("Removed $deleted outstanding assets")
                } catch (ex: Exception) {
                    Logger.e("Could not remove assets", ex)
                }
            }
        } else {
            val msg = response.serverError?.responseData?.message
            Logger.e("Download Complete Error : $msg")
            // On failure the rows are kept. The response is rebuilt with every field copied,
            // except that the second argument is replaced by the JSON of
            // AssetPermissionResponse(-10000).
            val responseJson = AssetPermissionResponse(-10000).sourceJson
            return ServerResponse(response.response, responseJson, response.untrustedClock, response.cancelled, response.notStartedUp, response.requestOk, response.serverError, response.requestTime, response.responseTime, response.receiveTicks)
        }
        return response
    }

    // load Deleted Assets from db
    private fun loadDownloadsRemoved(context : Context) : Pair<DownloadRemovedData, Int> {
        val assets = mutableListOf<String>()
        val detailedAssets = mutableListOf<AssetData>()
        var assetData = DownloadRemovedData(assets, detailedAssets)
        var maxId = -1
        var c: Cursor? = null
        try {
            c = context.contentResolver.query(OutstandingDownloadsRemoved.Columns.CONTENT_URI(CommonUtil.authority), null, null, null, null)
            // As in loadAssetsViewed, a null cursor throws here, and the catch leaves maxId at -1.
            c!!.let { cursor ->
                val colId = cursor.getColumnIndex("_id")
                val colAssetId = cursor.getColumnIndex("assetId")
                val colUuid = cursor.getColumnIndex("uuid")
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(colId)
                    val assetId = cursor.getString(colAssetId)
                    val uuid = cursor.getString(colUuid)
                    if (id > maxId) maxId = id
                    assets.add(assetId)
                    // Every row adds its assetId to assets and the assetId/uuid pair to
                    // detailedAssets, so the two lists grow together.
                    detailedAssets.add(AssetData(assetId,uuid))
                }
            }
            assetData = DownloadRemovedData(assets, detailedAssets)
        } catch (ex: Exception) {
            Logger.e("Could not process outstanding downloads removed.", ex)
        }finally {
            if (c != null && !c.isClosed) c.close()
        }
        Logger.d("Retrieved ${assets.size} outstanding assets")
        return Pair(assetData,maxId)
    }

    @JvmStatic
    fun downloadRemoved(context: Context): ServerResponse {

        // This fully qualified CommonUtil is a different class from the imported one used for the
        // provider authority. Rows are loaded and reported only when backplaneAuthenticationStatus
        // is above 0.
        if (com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().backplaneSettings.backplaneAuthenticationStatus > 0) {
            val (assetData,maxId) = loadDownloadsRemoved(context)
            // Both lists are filled row by row, so both are empty exactly when the table had no
            // readable rows.
            if ((assetData.assets.isEmpty())&&(assetData.detailedAssets.isEmpty())) {
                Logger.d("Skipping download removed request - no assets")
                return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
            }
            val response: ServerResponse = if (CommonFunctions.usingLicenseKey()) {
                DownloadServerlessComms.createSimpleSuccessResponse()
            } else {
                // Both forms are sent: the bare asset ids and the id/uuid pairs.
                val request = DownloadRemovedRequest(assetData.assets,assetData.detailedAssets)
                request.executeServerRequest(context)
            }

            if ((response.requestOk) && (response.serverError?.responseData?.code == 0)) {
                // Delete from table
                if (maxId > -1) {
                    try {
                        val deleted = context.contentResolver.delete(OutstandingDownloadsRemoved.Columns.CONTENT_URI(
                            CommonUtil.authority), "_id<= ?",
                                arrayOf("$maxId"))
                        Logger.d("Removed $deleted outstanding assets")
                    } catch (ex: Exception) {
                        Logger.e("Could not remove assets", ex)
                    }
                }
            } else {
                val msg = response.serverError?.responseData?.message
                Logger.e("Download Remove Error : $msg")
                val responseJson = AssetPermissionResponse(-10000).sourceJson
                // As in downloadComplete, a failure keeps the rows and returns the server fields
                // with the -10000 permission JSON in place of the body.
                return ServerResponse(response.response, responseJson, response.untrustedClock, response.cancelled, response.notStartedUp, response.requestOk, response.serverError, response.requestTime, response.responseTime, response.receiveTicks)
            }
            return response
        } else {
            // not authenticated with the backplane: no server request is made
            return ServerResponse(null, null, false, true, false, false, null, 0L, 0L, 0L)
        }
    }


    @JvmStatic
    fun downloadStart(context: Context, asset: String, uuid: String, mad: Int) : ServerResponse {
        // License-key mode skips the request and returns a locally built permission response.
        if (CommonFunctions.usingLicenseKey()) {
            return DownloadServerlessComms.createDummyPermissionResponse()
        }
        val request = DownloadStartPermissionRequest(asset, uuid, mad)
        val response: ServerResponse = request.executeServerRequest(context)
        if ((response.requestOk) && (response.serverError?.responseData?.code == 0)) {
            return response
        } else if (response.requestOk){
            val code = response.serverError?.responseData?.code
            if ( code != null &&
                ((code in -64..-61) || code>0)){
                val msg = response.serverError?.responseData?.message
                Logger.d("Download Start Permission Request failed. Error : $msg")
                return response
            }
        } else {
            // The request itself failed, so this is logged as an error, and control falls through
            // to the rewrite below.
            val code = response.serverError?.responseData?.code
            val msg = response.serverError?.responseData?.message
            Logger.e("Unknown Error with code: $code : $msg")
        }
        // Reached for every outcome not returned above, giving callers a single -10000 permission
        // result.
        val responseJson = AssetPermissionResponse(-10000).sourceJson
        return ServerResponse(response.response, responseJson, response.untrustedClock, response.cancelled, response.notStartedUp, response.requestOk, response.serverError, response.requestTime, response.responseTime, response.receiveTicks)
    }
}
