/*
 * Keeps the app configuration available from storage first and from the network second.
 * fetchAppConfig requests the config for an app ID and sends the response through ApiFlowBuilder
 * and ApiErrorHandlingFlow. It parses a success body into an AppConfig with Moshi. loadAppConfig
 * then saves the result and publishes it to StoreState. getAppConfig tries the stored copy before
 * loading, and returns null when both give nothing or throw.
 */
package com.mirivan.store.repository

import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.model.AppConfig
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.internal.NamiContext
import com.mirivan.internal.NamiLog
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.rethrowUnlessJsonError
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class AppConfigRepository(
    private val prefsDao: StoreApi,
    private val namiService: NamiApi,
    private val postDeviceUseCase: PostDeviceUseCase,
    appConfig: AppConfig?
) {

    init {
        // A config passed in at construction is written to storage at once, so getCachedAppConfig
        // can return it without a request.
        appConfig?.let { prefsDao.setAppConfig(it) }
    }

    internal suspend fun loadAppConfig(appId: String): AppConfig? {
        return fetchAppConfig(appId)?.also {
            prefsDao.saveAppConfig(it)
        }.also {
            StoreState.appConfig = it
        }
    }

    internal suspend fun fetchAppConfig(appId: String): AppConfig? {

        val response = ApiResponseFlow(flow {
            val apiResponse = namiService.getConfig(appId)

            // A 404 only adds a warning, and the response is still emitted for the error-handling
            // flow to deal with.
            if (apiResponse.code() == 404) {
                val warningMessage = "App Platform ID $appId not found. Check the Nami " +
                        "Control Center to find your App Platform ID."
                NamiLog.warn(warningMessage)
            }

            emit(apiResponse)
        })

        val apiFlow = ApiFlowBuilder.build(path = null, apiResponseFlow = response)

        val callWithAppConfigErrorHandling = ApiErrorHandlingFlow(
            upstream = apiFlow,
            postDeviceUseCase = postDeviceUseCase
        ).single()

        return if (callWithAppConfigErrorHandling is ApiSuccessResponse<*>) {
            try {
                val moshi = NamiContext.MoshiFactory.createMoshi()
                val jsonAdapter =
                    moshi.adapter(AppConfig::class.java).nullSafe().lenient()
                // The body is cast to String before parsing, so a failed cast is caught below
                // along with JSON errors and gives null.
                jsonAdapter.fromJson(callWithAppConfigErrorHandling.body as String)
            } catch (exception: Exception) {
                val warnMsg =
                    AppConfig::class.java.toString() + " Response json parsing exception occurred" +
                            " with $exception"
                NamiLog.warn(warnMsg)
                null
            }
        } else {
            null
        }
    }

    fun getCachedAppConfig(): AppConfig? {
        return prefsDao.runCatching {
            // Inside runCatching the receiver is prefsDao, so both calls are storage methods and
            // make no network request from this class.
            getAppConfig() ?: loadAppConfig()
        }.rethrowUnlessJsonError().getOrNull()
    }

    internal suspend fun getAppConfig(appId: String): AppConfig? = try {
        getCachedAppConfig() ?: run {
            NamiLog.debug(AppConfig::class.java.toString() + " not available in cache!")

            loadAppConfig(appId)?.also {
                NamiLog.debug(AppConfig::class.java.toString() + " fetched successfully!")
            }
        }
    } catch (exception: Exception) {
        null
    }
}
