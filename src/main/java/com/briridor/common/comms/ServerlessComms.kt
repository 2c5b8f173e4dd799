package com.briridor.common.comms

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.briridor.common.comms.data.Device
import com.briridor.common.comms.data.DownloadSettingsRequestInfo
import com.briridor.common.comms.data.ServerErrorResponse
import com.briridor.common.comms.data.SyncResponse
import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.common.data.ServerSettings
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.virtuososdk.client.IDownloadDevice

/**
 * Mimics the interactions with the backplane without contacting a server, answering each
 * request locally with a successful result and the matching completion broadcast.
 */
object ServerlessComms {
    const val DEVICE_ID = "InternalDeviceId"

    fun startup(context:Context, vararg receivers: Class<out BroadcastReceiver>) : ServerResponse {
        val repo = ISettingsRepository.getInstance(context)
        // The clock is reloaded before its time is stored as the authentication timestamp.
        val clock = IVirtuosoClock.getInstance(context).reloadIfNeeded()
        repo.setAuthenticationStatus(1, clock.timeInSeconds())
        val extra = Bundle()
        extra.putInt("failure_reason_code", 0)
        extra.putInt("backplane_callback_type", 2)
        extra.putBoolean("did_fail", false)
        CommonUtil.Broadcasts.sendCompleteIntent(
            context,
            "virtuoso.intent.action.DEVICE_REGISTRATION",
            extra,
            *receivers
        )
        // The registration broadcast goes out before the sync, so receivers see registration
        // complete before the sync complete.
        return sync(context,*receivers)
    }

    fun unregister(context:Context, remote : Boolean, vararg receivers: Class<out BroadcastReceiver>) : Boolean {
        val extra = Bundle()
        extra.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", remote)
        extra.putInt("backplane_callback_type", 4)
        extra.putBoolean("did_fail", false)
        // When there are no asset settings, this step is skipped.
        CommonUtil.getAssetSettings()?.resetOnUnregister()
        val repo = ISettingsRepository.getInstance(context)
        val eventRepo = IEventRepository.getInstance(context)
        // Passes -1 for a remote wipe and -2 otherwise.
        repo.resetAuthAppLaunchData(if(remote) -1 else -2)
        repo.updateRegistryValue(
            "stat_auth",
            null
        )
        repo.updateRegistryValue(
            "cell_quota_used",
            "0"
        )
        // Events are cleared before the broadcast, so receivers never see events from before the
        // unregistration.
        eventRepo.deleteAllEvents()
        CommonUtil.Broadcasts.sendCompleteIntent(
            context,
            "virtuoso.intent.action.DEVICE_UNREGISTRATION",
            extra,
            *receivers
        )
        return true
    }

    fun sync(context:Context, vararg receivers: Class<out BroadcastReceiver>) : ServerResponse {
        val repo = ISettingsRepository.getInstance(context)
        val clock = IVirtuosoClock.getInstance(context)
        val time = clock.timeInSeconds()
        val now = clock.time()
        var settings = repo.getServerSettings()
        // A zero userCreated or a missing deviceId means settings were never initialized. Settings
        // are read again afterwards so the response uses the stored values.
        if (settings.userCreated == 0L || settings.deviceId == null) {
            initializeSettings(repo, clock)
            settings = repo.getServerSettings()
        }
        repo.setAuthenticationStatus(1, time)
        // Downloads are re-enabled on every sync, whatever was stored before.
        if(!settings.downloadEnabled) repo.setDownloadEnabled(true)
        val extra = Bundle()
        extra.putInt("backplane_callback_type", 1)
        extra.putInt("failure_reason_code", 0)
        extra.putString("failure_reason", "OK")
        extra.putBoolean("did_fail", false)
        CommonUtil.Broadcasts.sendCompleteIntent(
            context,
            "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE",
            extra,
            *receivers
        )
        // Fixed placeholder values, except the header time and the device and user creation times
        // taken from settings. DEVICE_ID fills every id slot.
        val response = SyncResponse(
            ResponseHeader(time, 0, "OK", "sig"), ResponseDeviceInfo(
                DEVICE_ID, DEVICE_ID, "0.5", "5.0",
                "", "Model", "", true, false, time, time, settings.deviceCreated, "",
                null, DEVICE_ID, settings.userCreated
            ),
            listOf(),
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            false,
            1,
            "",
            "",
            false,
            0.0,
            0,
            0,
            0,
            0,
            false,
        false, 0, 0)
        // Always reports success: the error response carries code 0 with status 200, and all three
        // timestamps are the same clock.time() reading.
        return ServerResponse(null, null, false, false, false, true, ServerErrorResponse.buildErrorResponse(0, "ok", 200), now, now, now, response)
    }

    fun deregisterDevice(context:Context, externalDeviceId : String, vararg receivers: Class<out BroadcastReceiver>) {
        val extra = Bundle()
        extra.putBoolean("did_fail", false)
        extra.putInt("failure_reason_code", 0)
        extra.putString("failure_reason", "")
        extra.putInt("backplane_callback_type", 7)
        @Suppress("UNCHECKED_CAST")
        extra.putParcelableArray("backplane_device_array", arrayOf<IDownloadDevice>() as Array<Parcelable>)
        CommonUtil.Broadcasts.sendCompleteIntent(
            context,
            "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED",
            extra,
                *receivers
        )
    }

    fun device(context:Context, nickName : String? = null, downloadSettings : DownloadSettingsRequestInfo = DownloadSettingsRequestInfo(
        null, null), requestType:Int? = null, vararg receivers: Class<out BroadcastReceiver>) {
        // simulate setting the name change here
        val extra = Bundle()
        extra.putInt("failure_reason_code", 0)
        extra.putString("failure_reason", "")
        val action:String
        // Only requestType 1 takes the enable-download path; null and every other value take the
        // nickname path.
        if (requestType == 1) {
            extra.putInt("backplane_callback_type", 6)
            @Suppress("UNCHECKED_CAST")
            extra.putParcelableArray("backplane_device_array", arrayOf<IDownloadDevice>() as Array<Parcelable>)
            action = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"
        } else {
            extra.putInt("backplane_callback_type", 5)
            val repo:ISettingsRepository = ISettingsRepository.getInstance()
            // The Device uses the stored deviceId for both ids, with fixed names and versions and
            // the current time for both timestamps.
            extra.putParcelable(
                "backplane_device",
                Device(
                    repo.getServerSettings().deviceId,
                    repo.getServerSettings().deviceId,
                    "name",
                    "model",
                    "0.5.2",
                    "5.5",
                    "5.5",
                    true,
                    true,
                    System.currentTimeMillis(),
                    System.currentTimeMillis()
                )
            )
            action = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"
        }
        CommonUtil.Broadcasts.sendCompleteIntent(
            context,
            action,
            extra,
                *receivers
        )
    }

    /**
     * This fakes initial creation of settings for registration
     */
    private fun initializeSettings(repo: ISettingsRepository, clock: IVirtuosoClock) {
        var settings = repo.getServerSettings()
        val now = clock.time()
        // copy keeps every setting not listed here. userCreated becomes non-zero and deviceId is
        // set, so sync skips this step on later calls.
        settings = settings.copy(
            autoQueueNewAssets = true,
            backplaneIdentifier = DEVICE_ID,
            deviceCreated = clock.timeInSeconds(),
            deviceNotLocal = false,
            downloadEnabled = true,
            drmLicensePeriod = Long.MAX_VALUE,
            fragCachePeriod = 1,
            lastReadTime = now,
            lastUpdateActionTimestamp = now,
            maxDownloadTime = Long.MAX_VALUE,
            streamingCachePeriod = Int.MAX_VALUE,
            syncInterval = Int.MAX_VALUE,
            useGroups = false,
            userCreated = now,
            deviceId = DEVICE_ID
        )
        // Persisted so the caller's next read of serverSettings returns these values.
        repo.updateServerSettings(settings)
    }
}
