/*
 * Keeps the server's record of this device in step with the device info the app currently has, and
 * downloads paywall background images ahead of use. syncDevice takes the hash code of the current
 * device info as its version and compares it with the hash saved after the last successful upload.
 * If a token exists, a changed hash triggers an update request on an IO coroutine. If no token
 * exists, the device is posted anew, except in anonymous mode.
 */
package com.mirivan.internal

import android.app.Activity
import android.content.Context
import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.model.Paywall
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.backgroundImageUrl
import com.mirivan.api.model.fetchImage
import com.mirivan.customer.NamiCustomerManager
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.rfv.EngagementTracker
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import com.mirivan.store.repository.AppConfigRepository
import com.mirivan.store.repository.PaywallRepository
import com.mirivan.store.repository.SkuRepository
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch

internal class DeviceSync(
  internal val appId: String,
  private val namiService: NamiApi,
  internal val prefs: StoreApi,
  internal val configRepository: AppConfigRepository,
  internal val paywallRepository: PaywallRepository,
  internal val skuRepository: SkuRepository,
  private val rfvManager: EngagementTracker,
  private val postDeviceUseCase: PostDeviceUseCase,
  internal val fetchRequiredDataUseCase: RepositorySyncer,
  internal val context: Context
) {

  var activityRef: WeakReference<Activity>? = null
  var isStarted: Boolean = false
  var initialized: Boolean = true

  /**
   * Download non-cached images needed for the most recently fetched paywalls.
   */
  internal suspend fun prefetchPaywallImages(paywalls: List<Paywall2>) {
    // Only Paywall instances are checked; other Paywall2 entries are skipped, and URLs already in
    // StoreState.images are not fetched again.
    paywalls.filterIsInstance<Paywall>().forEach {
      val url = it.backgroundImageUrl

      if (url != null && StoreState.images[url] == null) {
        NamiLog.debug("Fetching image for Url: $url")
        fetchImage(context, it.publicId, url, null)
      }

    }
  }

  suspend fun syncDevice() {
    // The device as it is now, built like the one that was registered.
    val deviceInfo = Nami.refs.deviceInfo.value

    // Equal device info gives an equal hash code, so an unchanged device sends no request.
    val version = deviceInfo.hashCode()
    val token = prefs.getToken()
    if (token != null) {
      val deviceHash = prefs.getDeviceHash()
      if (deviceHash != null) {
        if (deviceHash != version) {
          // The update runs in a new scope that nobody awaits, so syncDevice returns before the
          // request finishes and never sees its outcome.
          CoroutineScope(Dispatchers.IO).launch {
            val postDeviceUseCase = Nami.refs.postDeviceUseCase()
            val updateFlow = flow {
              val requestBody = deviceInfo.toRequestBody()
              emit(
                namiService.updateDevice(
                  appId,
                  token,
                  requestBody
                )
              )
            }
            // The flow emits exactly once, which is what single() needs; it throws if the flow
            // completes empty or emits twice.
            val response = ApiErrorHandlingFlow(
              ApiFlowBuilder.build(null, ApiResponseFlow(updateFlow)),
              postDeviceUseCase
            ).single()
            // The hash is saved only on success, so after a failed request the hashes still differ
            // and the next sync retries.
            if (response is ApiSuccessResponse) {
              prefs.setDeviceHash(version)
            }
          }
        }
      } else {
        // A token without a stored hash is only logged; no request is sent in this case.
        NamiLog.debug("Unexpected error! DeviceId is available but hash is null")
      }
    } else {
      if (!NamiCustomerManager.inAnonymousMode()){ // no post if in anon mode
        postDeviceUseCase(false)
      }
    }
  }
}
