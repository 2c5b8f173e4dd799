package com.briridor.common.comms

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.briridor.common.CommonFunctions
import com.briridor.common.comms.data.Device
import com.briridor.common.comms.data.DeviceResponse
import com.briridor.common.comms.data.DownloadSettingsRequestInfo
import com.briridor.common.comms.data.LogEventResponseItem
import com.briridor.common.comms.data.LogEventsResponse
import com.briridor.common.comms.data.RegisterResponse
import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.comms.data.SyncResponse
import com.briridor.common.comms.internal.DeregisterDeviceRequest
import com.briridor.common.comms.internal.DeviceRequest
import com.briridor.common.comms.internal.HeartbeatRequest
import com.briridor.common.comms.internal.LogEventRequest
import com.briridor.common.comms.internal.RegisterPushRequest
import com.briridor.common.comms.internal.RegisterRequest
import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.common.comms.internal.StatsRequest
import com.briridor.common.comms.internal.SyncRequest
import com.briridor.common.comms.internal.UnregisterPushRequest
import com.briridor.common.data.events.Event
import com.briridor.common.internal.interfaces.IPushTokenManager
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.LicenseVerifier
import com.briridor.common.utility.Logger.Forest
import com.briridor.common.utility.VirtuosoClock
import com.briridor.virtuososdk.client.IDownloadDevice

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import kotlin.jvm.JvmStatic

/**
 * Static methods for the communication between the client and the Virtuoso backplane server.
 *
 * Each call returns or broadcasts the result of the request; parsed server data is stored in the settings repositories.
 */
object ServerComms {

    /**
     * Upper bound on events per LogEventRequest; larger backlogs go out in several requests.
     */
    const val EVENT_BATCH_SIZE = 100

    /**
     * Registers the device with the server and, if the registration succeeded, syncs the settings.
     *
     * @param context the context to run a task with
     * @param receivers broadcast receivers to notify of the result
     *
     * @return the [ServerResponse] of the sync, or null if the registration failed
     */
    @JvmStatic
    fun startup(context: Context, vararg receivers: Class<out BroadcastReceiver>): ServerResponse? {
        //if we are using a license key we do things differently
        if (CommonFunctions.usingLicenseKey()) {
            return ServerlessComms.startup(context, *receivers)
        }

        val pushTokenManager = IPushTokenManager.getInstance(context)
        val token = pushTokenManager.registrationId
        var pushData: PushRegistrationData? = null
        // Push data goes into the request only for a non-empty token.
        if (token != null && !TextUtils.isEmpty(token)) {
            pushData = PushRegistrationData(pushTokenManager.tokenType().toString(), token)
        }
        val request = RegisterRequest(true, pushData)
        val info = request.executeServerRequest(context)
        val extras = Bundle()
        // -10000 stands in when the response has no error code.
        extras.putInt("failure_reason_code", info.serverError?.responseData?.code ?: -10000)
        extras.putInt("backplane_callback_type",
                2)
        var ret: ServerResponse? = null
        var registered = true
        // Success needs both a completed request and code 0; either alone counts as failure.
        if (info.requestOk && info.serverError?.responseData?.code == 0) {
            extras.putBoolean("did_fail", false)
            info.responseBody?.let { body ->
                val response = RegisterResponse.responseFromJson(body)
                if(response != null && response.deviceInfo!=null)
                    processDeviceInformation(context, response!!.deviceInfo!!)
            }
            // Authentication status 1 is stamped with the Virtuoso clock, reloaded first if
            // needed.
            ISettingsRepository.getInstance(context).setAuthenticationStatus(1, IVirtuosoClock.getInstance(context).reloadIfNeeded().timeInSeconds())
        } else {
            extras.putBoolean("did_fail", true)
            Forest.e("Registration failed. Error : " + info.serverError?.responseData?.message)
            registered = false
        }
        // notify any external code of whether or not this succeeded
        CommonUtil.Broadcasts.sendCompleteIntent(context, "virtuoso.intent.action.DEVICE_REGISTRATION", extras, *receivers)

        // now update the server settings
        if (registered) {
            // Sync runs only after the registration broadcast, and its result becomes the return
            // value.
            ret = sync(context, *receivers)
        }
        return ret
    }

    /**
     * Unregisters the current download device from the Virtuoso Server and resets the local registration data.
     *
     * @param context the context to run a task with
     * @param remote  specifies whether unregistration came from the remote server
     * @param receivers broadcast receivers to notify of the result
     *
     * @return true if the request was successful, false otherwise
     */
    @JvmStatic
    fun unregister(context: Context, remote: Boolean, vararg receivers: Class<out BroadcastReceiver>): Boolean {
        //if we are using a license key we do things differently
        if (CommonFunctions.usingLicenseKey()) {
            return ServerlessComms.unregister(context, remote, *receivers)
        }

        val request = RegisterRequest(false)
        val info = request.executeServerRequest(context)
        var ret = true
        val extras = Bundle()
        extras.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", remote)
        extras.putInt("backplane_callback_type",
                4)
        if (info.requestOk && info.serverError?.responseData?.code == 0) {
            extras.putBoolean("did_fail", false)
            val settings = CommonUtil.getAssetSettings()
            settings?.resetOnUnregister()
            //reset the settings
            val settingsRepo: ISettingsRepository = ISettingsRepository.getInstance(context)
            val eventsRepo: IEventRepository = IEventRepository.getInstance(context)
            // -1 marks a server-initiated wipe and -2 a local unregister.
            settingsRepo.resetAuthAppLaunchData(if (remote) -1 else -2)
            // Clearing stat_auth lets a later sync reach the server instead of being skipped as
            // unauthorized.
            settingsRepo.updateRegistryValue("stat_auth", null)
            settingsRepo.updateRegistryValue("cell_quota_used", "0")
            // Unsent analytics events are dropped on a successful unregister.
            eventsRepo.deleteAllEvents()
        } else {
            extras.putBoolean("did_fail", true)
            ret = false
        }

        // notify any external code of whether or not this succeeded
        if(remote)
            CommonUtil.Broadcasts.sendCompleteIntent(context, "virtuoso.intent.action.REMOTE_KILL", extras, *receivers)
        else
            CommonUtil.Broadcasts.sendCompleteIntent(context, "virtuoso.intent.action.DEVICE_UNREGISTRATION", extras, *receivers)
        return ret
    }

    /**
     * Synchronises the device and settings with the server.
     *
     * @param context the context to run a task with
     * @param receivers broadcast receivers to notify of the result
     *
     * @return a [ServerResponse] object with the server response data
     */
    @JvmStatic
    fun sync(context: Context, vararg receivers: Class<out BroadcastReceiver>): ServerResponse {
        //if we are using a license key we do things differently
        if (CommonFunctions.usingLicenseKey()) {
            return ServerlessComms.sync(context, *receivers)
        }

        val settingsRepo: ISettingsRepository = ISettingsRepository.getInstance(context)
        val virtuosoClock: IVirtuosoClock = IVirtuosoClock.getInstance(context)

        // decrypt the status code
        var status: String? = settingsRepo.getRegistryValue("stat_auth")
        // The decrypted value is split on "-" and its first part is kept, so "a-b" gives "a". If
        // that part is empty, status keeps the raw stored value.
        if (status != null) settingsRepo.decryptData(settingsRepo, status).split("-").toTypedArray().let {
            if(it!=null && it.size>0 && it[0].isNotEmpty())
                status = it[0]
        }

        // skip the request if the stored auth status is `unauthorized`
        if (!status.isNullOrEmpty() && (status.isNullOrEmpty() || status.equals("unauthorized", true))) {
            if (status.equals("unauthorized", true)) {
                settingsRepo.setAuthenticationStatus(0,
                        virtuosoClock.timeInSeconds())
            }
            return ServerResponse(null, null, false, false, false, true,
                    ServerErrorResponse.buildErrorResponse(0, "ok", 200),
                    0L, 0L, 0L, null)
        }
        val initializationState = settingsRepo.getRegistryValue("downloader_init_state")
        // A missing value defaults to 1; a non-numeric value throws NumberFormatException. Only 2
        // sets the last SyncRequest flag.
        val initState = initializationState?.toInt() ?: 1
        var currentAssetUuids: List<String> = listOf()
        var permittedAssets: List<String> = listOf()
        CommonUtil.getAssetSettings()?.let {
            currentAssetUuids = it.currentAssetUuids ?: listOf()
            permittedAssets = it.permittedAssets ?: listOf()
        }
        val pushTokenManager = IPushTokenManager.getInstance(context)
        val token = pushTokenManager.registrationId
        var pushData: PushRegistrationData? = null
        if (token != null && !TextUtils.isEmpty(token)) {
            pushData = PushRegistrationData(pushTokenManager.tokenType().toString(), token)
        }

        val request = SyncRequest(
                currentAssetUuids,
                permittedAssets,
                pushData,
                initState == 2)
        var ret = request.executeServerRequest(context)
        var failed = false
        // A response without an error object counts as failure -10000. Success needs a server
        // error object carrying code 0 or above.
        var errCode = ret.serverError?.responseData?.code ?: -10000
        var errMsg = ""
        if (errCode < 0) {
            failed = true
            errMsg = ret.serverError?.responseData?.message ?: ""
            if (Forest.shouldLog(Log.DEBUG) && !ret.cancelled) {
                Forest.d("Request handled error for [" + request.urlEndpoint + "] code: " + (ret.serverError?.responseData?.code ?: -10000) + " message: " + (ret.serverError?.responseData?.message ?: "Unavailable"))
            }
            //failure state:
            if (ret.untrustedClock) {
                // A reload makes the next request use freshly obtained time.
                IVirtuosoClock.getInstance(context).forceReload()
            }
            // Code -5 triggers a full startup, which runs a second sync of its own when
            // registration succeeds. That nested result is only logged; this call still returns
            // the failed response and sends the failure broadcast.
            if (ret.serverError?.responseData?.code == -5) {
                if (Forest.shouldLog(Log.INFO)) {
                    Forest.i("Sync failed as unregistered. Attempting re-registration")
                }
                val registration = startup(context, *receivers)
                if (registration != null && registration.serverError?.responseData != null) {
                    if (registration.serverError?.responseData?.code == 0) {
                        Forest.i("re-registration complete")
                    } else {
                        Forest.w("re-registration failure: " + registration.serverError?.responseData?.code + ", " + registration.serverError?.responseData?.message)
                    }
                } else {
                    Forest.w("re-registration failure")
                }
            }
        } else if (ret.responseBody != null) { //success state
            val response = SyncResponse.responseFromJson(ret.responseBody!!)
            if (response != null) {
                // parsing succeeded, store the parsed object and handle it
                ret.parsedResponse = response as Any
                // The handler sends its own BACKPLANE_SYNC_COMPLETE, or REMOTE_KILL on a wipe. The
                // failure broadcast below only fires when failed is set, so a parsed response is
                // never broadcast twice.
                this.handleSyncResponse(request, response, context, *receivers)
            }
            // parsedResponse is null here only when parsing returned null. The rebuilt response
            // keeps the original HTTP status, or 200 when none is known.
            if (ret.parsedResponse == null) {
                // Unknown parsing error
                failed = true
                errCode = -10000
                errMsg = "Failed to parse response"
                ret = ServerResponse(ret.response, ret.responseBody, ret.untrustedClock, ret.cancelled, ret.notStartedUp, ret.requestOk,
                        ServerErrorResponse.Companion.buildErrorResponse(
                                -10000,
                                errMsg, ret.serverError?.responseData?.status
                                ?: 200), ret.requestTime, ret.responseTime,
                        ret.receiveTicks)
            }
        }

        // send the broadcast on failure
        if (failed) {
            val extras = Bundle()
            extras.putInt("backplane_callback_type",
                    1)
            extras.putBoolean("did_fail", true)
            extras.putInt("failure_reason_code", errCode)
            extras.putString("failure_reason", errMsg)
            // notify any external code that this failed
            CommonUtil.Broadcasts.sendCompleteIntent(context, "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", extras, *receivers)
        }
        return ret
    }

    /**
     * handles the response from a sync request and pushes the data into the broadcast
     *
     * @param request the executed sync request
     * @param syncResponse   the parsed response from a sync operation
     * @param context Context
     * @param receivers broadcast receivers to notify of the result
     *
     */
    private fun handleSyncResponse(request: SyncRequest, syncResponse: SyncResponse, context: Context, vararg receivers: Class<out BroadcastReceiver>) {
        val settingsRepo: ISettingsRepository = ISettingsRepository.getInstance(context)
        val virtuosoClock: IVirtuosoClock = IVirtuosoClock.getInstance(context)
        // Events are flushed before unregistering because a successful unregister deletes every
        // stored event.
        if (syncResponse.remoteWipe == true) {
            sendLogEvents(context)
            unregister(context, true, *receivers)
        } else {
            val extras = Bundle()
            extras.putInt("backplane_callback_type", 1)
            extras.putInt("failure_reason_code", syncResponse.header.code)
            extras.putString("failure_reason", syncResponse.header.response)
            // Clock correction comes before the code check, so even a failed header adjusts server
            // time using the request's send and receive timings.
            virtuosoClock.server(request.getRequestTime(),
                    request.getResponseTime(),
                    request.getReceiveTicks(),
                    syncResponse.header.timestamp)
            if (syncResponse.header.code == 0) {
                extras.putBoolean("did_fail", false)

                // process the sync response in device specific ways
                processDeviceInformation(context, syncResponse.deviceInfo)

                // process any pending asset deletes
                val deletedAssets = syncResponse.deletedAssetUuids
                if (null != deletedAssets && deletedAssets.isNotEmpty()) {
                    CommonUtil.getAssetSettings()?.deleteRemoteAssets(deletedAssets)
                }

                // validate push token registration
                checkPushRegistration(context = context, syncResponse = syncResponse)

                // update the server settings
                // save and verify the license returned from the server
                settingsRepo.getServerSettings()
                settingsRepo.saveLicenseValues(syncResponse.licenseKey,
                        syncResponse.licenseSignature)
                val verifier = LicenseVerifier()
                val playAssureResult = verifier.verify().licenseState
                val lastReload = virtuosoClock.reloadIfNeeded().timeInSeconds()
                // Read after saveLicenseValues, so orig already reflects the new license key and
                // signature.
                val orig = settingsRepo.getServerSettings()

                // fields not returned by the sync keep their current values
                val updatedSettings = orig.copy(
                        orig.component1(),
                        syncResponse.maxDownloadDevices,
                        syncResponse.maxOfflineTime,
                        syncResponse.expireAfterPlay,
                        syncResponse.expireAferDownload,
                        syncResponse.usedMddQuota,
                        orig.component7(),
                        orig.component8(),
                        orig.component9(),
                        orig.component10(),
                        orig.component11(),
                        orig.component12(),
                        if (0 == playAssureResult.error) 1 else 3,
                        lastReload,
                        orig.component15(),
                        orig.component16(),
                        orig.component17(),
                        orig.component18(),
                        syncResponse.maxDownloads,
                        syncResponse.maxDownloadsAccount,
                        syncResponse.maxAssetDownload,
                        if (orig.startupTime > 0) orig.startupTime else virtuosoClock.reloadIfNeeded().timeInSeconds(),
                        syncResponse.requestPermissionOnQueue,
                        syncResponse.licenseKey,
                        syncResponse.licenseSignature,
                        syncResponse.maxCopiesAsset,
                        syncResponse.appLaunchFrequency,
                        orig.component28(),
                        orig.component29(),
                        syncResponse.playMetricsCollectOptOut,
                        syncResponse.playAssureABPlaybackPct,
                        syncResponse.playAssureLookaheadMaxSegmentCount,
                        syncResponse.playAssureLookaheadBackupLevel,
                        syncResponse.playAssurePlayerBackupLevel,
                        syncResponse.playAssureProcessingMode,
                        syncResponse.eventMaxDefer,
                        syncResponse.eventMaxBuffer,
                        orig.component38(),
                        orig.component39(),
                        orig.component40(),
                        syncResponse.deviceInfo.userCreated ?: syncResponse.deviceInfo.created)

                settingsRepo.updateServerSettings(updatedSettings)
                Forest.d("Sync response settings: $syncResponse")
                // The broadcast then reports failure code 5 even though the header code was 0 and
                // the new settings are already stored.
                if (0 != playAssureResult.error) {
                    Forest.e("INVALIDATING LICENSE WITH " + playAssureResult.toErrorString())
                    extras.putBoolean("did_fail", true)
                    extras.putInt("failure_reason_code", 5)
                    extras.putString("failure_reason", "invalid license")
                    extras.putInt("license_failure_reason", playAssureResult.error)
                }

                // store the last sync time
                settingsRepo.updateRegistryValue("lsync", System.currentTimeMillis().toString())

            } else {
                extras.putBoolean("did_fail", true)
            }

            // notify any external code of whether or not this succeeded
            CommonUtil.Broadcasts.sendCompleteIntent(context, "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", extras, *receivers)
        }
    }

    /**
     * Sends any outstanding analytics events to the server.
     *
     * @param context the context to run a task with
     *
     * @return true if the events were sent, false if the server returned an error
     */
    @JvmStatic
    @Synchronized
    fun sendLogEvents(context: Context): Boolean {
        //if we are using a license key we do things differently
        if (CommonFunctions.usingLicenseKey()) {
            return true
        }

        val eventsRepo: IEventRepository =
                IEventRepository.getInstance(context)
        val settingsRepo: ISettingsRepository =
                ISettingsRepository.getInstance(context)

        // The second argument is the id after which to read; -1 on the first call, then the last
        // id of the previous batch.
        var batch: List<Event>? = eventsRepo.getUnsentEventBatch(EVENT_BATCH_SIZE, -1)

        var lastId = 0
        // keep looping until there are no more batches to send
        while (batch!=null && !batch.isEmpty()) {
            // lastId comes from the final element of the batch, and deletion later removes every
            // event up to it.
            lastId = batch[batch.size - 1].id
            val request = LogEventRequest(
                    batch,
                    context)
            val response = request.executeServerRequest(context)
            // A negative code returns at once without deleting the batch, so those events stay
            // queued for a later call, and neither the last-event timestamp nor the follow-up
            // worker is set. The non-null assertion throws if an error object arrives without a
            // code.
            if (response.serverError != null && response.serverError?.responseData?.code!! < 0) {
                Forest.e("Error sending log events.  Error code:  " + response.serverError?.responseData?.code + " Message: " + response.serverError?.responseData?.message)
                return false
            } else if (response.responseBody != null) {
                // response received and parsed, handle the response by looking at the errors
                val logResponse = LogEventsResponse.responseFromJson(response.responseBody!!)
                if (logResponse != null) {
                    handleLogEventsResponse(logResponse, lastId, eventsRepo)
                }
            }
            batch = eventsRepo.getUnsentEventBatch(EVENT_BATCH_SIZE, lastId)
        }
        // Updated whenever the loop finishes, including when there was nothing to send.
        settingsRepo.setLastEventTimestamp(System.currentTimeMillis())

        // sending complete, schedule the log event request
        RequestWorker.runLogEventRequest(context)
        return true
    }

    @JvmStatic
    fun registerPush(context: Context): ServerResponse {
        val settingsRepo: ISettingsRepository = ISettingsRepository.getInstance(context)
        // With no stored token, an empty string is sent as the token.
        val token = settingsRepo.getServerSettings().deviceNotificationToken ?: ""
        val pushType: String = IPushTokenManager.getInstance(context).tokenType().toString()
        return RegisterPushRequest(PushRegistrationData(pushType, token)).executeServerRequest(context)
    }

    @JvmStatic
    fun unregisterPush(context: Context): ServerResponse {
        return UnregisterPushRequest().executeServerRequest(context)
    }

    /**
     * Compares the push token known to the server with the local one and registers or unregisters it as needed.
     *
     * @param context context to execute within
     * @param syncResponse the parsed response from a sync operation
     */
    private fun checkPushRegistration(context: Context, syncResponse: SyncResponse) {
        try {
            val receivedToken = syncResponse.deviceInfo.pushToken
            val settingsRepo: ISettingsRepository = ISettingsRepository.getInstance(context)
            val currentToken = settingsRepo.getServerSettings().deviceNotificationToken
                    ?: ""
            val pushType: String = IPushTokenManager.getInstance(context).tokenType().toString()
            // Local non-empty token differing from the server's: re-register it. Local empty while
            // the server holds one: unregister. Equal, or both empty: no request.
            if (!TextUtils.isEmpty(currentToken) && receivedToken != currentToken) {
                val request = RegisterPushRequest(
                        PushRegistrationData(pushType, currentToken))
                val response = request.executeServerRequest(context)
                if (response.requestOk && response.serverError?.responseData?.code == 0) {
                    Forest.i("Registration ID successfully delivered to server")
                } else {
                    Forest.e("Registration ID cannot be delivered to server -- retry later : " + response.serverError?.responseData?.message)
                }
            } else if (TextUtils.isEmpty(currentToken) && !TextUtils.isEmpty(receivedToken)) {
                Forest.w("Push token comparison failed. Current internal token empty.")
                val request = UnregisterPushRequest()
                var response = request.executeServerRequest(context)
                if (response.requestOk && response.serverError?.responseData?.code == 0) {
                    try {
                        Forest.d("Backplane unregisterPush Response : $response")
                    } catch (e: Exception) {
                        Forest.e("Json Issue in request response",e)
                    }
                } else {
                    Forest.w("Token unregistration cannot be delivered to server -- retry later")
                }
            }
        } catch (e: Exception) {
            // Exceptions are swallowed so the rest of sync handling still runs.
            Forest.e("Caught Exception " + e.javaClass.simpleName + "handled but logged for tracking.", e)
        }
    }

    /**
     * Handles the response from a send events request
     *
     * @param logEventsResponse the response from the server
     * @param lastId the last event ID sent to the server
     * @param eventsRepo a [IEventRepository] instance to use to delete the events
     *
     */
    private fun handleLogEventsResponse(logEventsResponse: LogEventsResponse, lastId: Int, eventsRepo: IEventRepository) {
        // Everything up to lastId is deleted even when the server lists per-event errors; those
        // errors are only logged, never retried.
        eventsRepo.deleteEventsToId(lastId)
        val items: List<LogEventResponseItem>? = logEventsResponse.errors
        if (items != null && Forest.shouldLog(Log.DEBUG)) {
            Forest.d("Failed to send " + items.size + " events")
            for (item in items) {
                Forest.d("Error on " + item.eventUuid + " : " + item.errorReason)
            }
        }
    }

    /**
     * Deregisters a device from the Virtuoso server.
     *
     * The server returns the list of devices of the account, which is broadcast to the receivers.
     *
     * @param context           the context to run a task with
     * @param externalDeviceId  id associated with the device
     * @param receivers         broadcast receivers to notify of the result
     */
    @JvmStatic
    fun deregisterDevice(context: Context, externalDeviceId: String, vararg receivers: Class<out BroadcastReceiver>) {
        //if we are using a license key we do things differently
        if (CommonFunctions.usingLicenseKey()) {
            ServerlessComms.deregisterDevice(context, externalDeviceId, *receivers)
            return
        }
        val request = DeregisterDeviceRequest(externalDeviceId)
        val info = request.executeServerRequest(context)
        val extras = Bundle()
        val failed = !(info.requestOk && info.serverError?.responseData?.code == 0)
        extras.putBoolean("did_fail", failed)
        if (info.responseBody != null) {
            val response = DeviceResponse.responseFromJson(info.responseBody!!)
            if (response != null) {
                extras.putInt("failure_reason_code", response.header.code)
                extras.putString("failure_reason", response.header.response)
                // The callback type, reason and device array are set only when the body parses;
                // otherwise the broadcast carries only did_fail.
                extras.putInt("backplane_callback_type", 7)
                if (!failed) {
                    Forest.d("Backplane deregdevice Response: $info")
                    val devices = response.devices
                    val dd = extractDevices(devices)
                    extras.putParcelableArray("backplane_device_array", dd)
                    processDeviceInformation(context, response.deviceInfo)
                } else {
                    Forest.e("Deregistration failed. Error : " + info.serverError?.responseData?.message)
                }
            }
        }
        CommonUtil.Broadcasts.sendCompleteIntent(context, "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED", extras, *receivers)
    }

    fun extractDevice(deviceInfo: ResponseDeviceInfo?): IDownloadDevice? {
        val settingsRepo = ISettingsRepository.getInstance()
        return deviceInfo?.let {
            // Each device is built with the local device id, read from the settings singleton
            // obtained without a context.
            Device(deviceInfo, settingsRepo.getServerSettings().deviceId)
        }
    }

    /**
     * Converts a list of device info objects into a list of IDownloadDevice
     *
     * @param devices a [ResponseDeviceInfo] object list
     * @return a list of IDownloadDevice objects
     *
     */
    fun extractDevices(devices: List<ResponseDeviceInfo>): Array<IDownloadDevice?> {
        // An empty list gives an empty array. Entries are non-null whenever the input entries are.
        if (!devices.isEmpty()) {
            val dd = arrayOfNulls<IDownloadDevice>(devices.size)
            for (i in dd.indices) {
                dd[i] = extractDevice(devices.get(i))
            }
            return dd
        }
        return arrayOfNulls<IDownloadDevice>(0)

    }

    /**
     * Sends a device request to the Virtuoso Server, optionally providing a nick name and download settings.
     *
     * @param context           the context to run a task with
     * @param nickName          optional nickname to assign to device
     * @param downloadSettings  DownloadSettingsRequestInfo object
     * @param requestType       type of request
     * @param receivers         broadcast receivers to notify of the result
     */
    @JvmStatic
    fun device(context: Context, nickName: String? = null, downloadSettings: DownloadSettingsRequestInfo = DownloadSettingsRequestInfo(null, null), requestType: Int? = null, vararg receivers: Class<out BroadcastReceiver>) {
        //if we are using a license key we do things differently
        if (CommonFunctions.usingLicenseKey()) {
            ServerlessComms.device(context, nickName, downloadSettings, requestType, *receivers)
            return
        }
        val request = DeviceRequest(nickName, downloadSettings)
        val info = request.executeServerRequest(context)
        val extras = Bundle()
        val failed = !(info.requestOk && info.serverError?.responseData?.code == 0)
        extras.putBoolean("did_fail", failed)
        var action: String? = null
        var devices: List<ResponseDeviceInfo>? = null
        var deviceInfo: ResponseDeviceInfo? = null
        if (info.responseBody != null) {
            val response = DeviceResponse.responseFromJson(info.responseBody!!)
            if (response != null) {
                extras.putInt("failure_reason_code", response.header.code)
                extras.putString("failure_reason", response.header.response)
                if (!failed) {
                    Forest.d("Backplane device Response: $info")
                    devices = response.devices
                    deviceInfo = response.deviceInfo
                    processDeviceInformation(context, response.deviceInfo)
                } else {
                    Forest.e("Device Request failed. Error : " + info.serverError?.responseData?.message)
                }
            }
        }
        if(requestType!=null) {
            when (requestType) {
                0 -> {
                    extras.putInt("backplane_callback_type", 5)
                    val d: IDownloadDevice? = extractDevice(deviceInfo)
                    extras.putParcelable("backplane_device", d)
                    action = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"
                }
                1 -> {
                    extras.putInt("backplane_callback_type", 6)
                    val dd: Array<IDownloadDevice?>? = devices?.let { extractDevices(it) }
                    extras.putParcelableArray("backplane_device_array", dd)
                    action = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"
                }
            }
        }
        // Only requestType 0 or 1 sets an action; otherwise action stays null and no broadcast is
        // sent.
        action?.let { CommonUtil.Broadcasts.sendCompleteIntent(context, it, extras, *receivers) }
    }

    /**
     * request a list of all devices associated with the virtuoso backplane instance
     *
     * @param context the context to run a task with
     *
     * @return the devices available, or null if failed
     */
    @JvmStatic
    fun devices(context: Context): Array<IDownloadDevice?>? {

        // no devices are available when using a license key
        if (CommonFunctions.usingLicenseKey()) {
            // Returns an empty array rather than null, so callers never read this as a failure.
            return arrayOfNulls<IDownloadDevice>(0)
        }
        val request = DeviceRequest(null, null)
        val info = request.executeServerRequest(context)
        if (info.responseBody != null) {
            val response = DeviceResponse.responseFromJson(info.responseBody!!)
            if (response != null) {
                val deviceInfo = response.deviceInfo
                if(response.header.code == 0) {
                    processDeviceInformation(context, deviceInfo)
                }
                // The device list is returned even when the header code is non-zero; null means no
                // body or an unparseable one.
                return extractDevices(response.devices)
            }
        }
        return null
    }

    /**
     * Sends a heartbeat request and updates the secondary time source of the clock from the server date
     *
     * @param context the context to run a task with
     * @param clock   The [VirtuosoClock] to use.
     *
     * @return true if the client clock was updated
     */
    @JvmStatic
    fun heartbeat(context: Context, clock: VirtuosoClock): Boolean {
        val request = HeartbeatRequest()
        val requestTime = System.currentTimeMillis()
        val requestEpoch = SystemClock.elapsedRealtime()
        val call = request.executeHeartbeatServerRequest(context)
        val receivedEpoch = SystemClock.elapsedRealtime()
        // Elapsed realtime measures the round trip, so a wall-clock change during the call does
        // not skew it. Example: requestTime 1,000,000 with elapsed 500 to 800 gives 1,000,300.
        val receivedTime = requestTime + (receivedEpoch - requestEpoch)
        if (call != null) {
            call.header("date")?.let { date ->
                val serverTime = CommonUtil.parseServerTimestamp(date)
                // A parsed value of 0 or less is treated as unusable and leaves the clock
                // unchanged.
                if (serverTime > 0) {
                    Forest.d("Updating virtuoso clock from server time")
                    clock.setSecondarySourceTime(requestTime, receivedTime, receivedEpoch, serverTime)
                    return true
                }
            }
        }
        return false
    }

    private fun processDeviceInformation(context: Context, deviceInfo: ResponseDeviceInfo) {
        val settingsRepo = ISettingsRepository.getInstance(context)
        val orig = settingsRepo.getServerSettings()
        val pid = orig.deviceId ?: ""
        // Settings are written only when the info describes this device and its download flag or
        // nickname changed; a new created value alone is not saved. A missing local id compares as
        // "".
        if (deviceInfo.deviceId == pid && (deviceInfo.downloadEnabled != orig.downloadEnabled || orig.deviceNickname != deviceInfo.nickName)) {
            settingsRepo.saveDeviceInfo(deviceInfo.downloadEnabled, deviceInfo.nickName, deviceInfo.created)
        }
    }

    /**
     * Sends a download statistics tracking request to the server.
     *
     * @param context context to use for the request
     * @param stat the tracking state to send, or null
     *
     * @return a [ServerResponse] object with the server response data
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun deviceStatsTracking(context: Context, stat: Int?): ServerResponse {
        return StatsRequest(stat).executeServerRequest(context)
    }
}
