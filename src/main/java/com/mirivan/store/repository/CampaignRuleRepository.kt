package com.mirivan.store.repository

import com.mirivan.Nami
import com.mirivan.api.ApiErrorHandlingFlow
import com.mirivan.api.ApiFlowBuilder
import com.mirivan.api.ApiResponseFlow
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.NamiApi
import com.mirivan.api.fetchAllPages
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.model.Capability
import com.mirivan.api.model.DeviceType
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.parseListResponse
import com.mirivan.campaign.NamiCampaignManager
import com.mirivan.domain.usecases.PostDeviceUseCase
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class CampaignRuleRepository(
    private val currentFormFactor: DeviceType,
    private val prefsDao: StoreApi,
    private val namiService: NamiApi,
    private val postDeviceUseCase: PostDeviceUseCase,
    previewRules: List<CampaignRule>?
) {

    /**
     * Preview rules given at construction are saved before any fetch.
     */
    init {
        previewRules?.let {
            prefsDao.saveCampaignRules(it)
        }
    }

    @Suppress("NestedBlockDepth")
    suspend fun fetchCampaignRules(appId: String, entitlements: List<Paywall2>?): List<CampaignRule>? {
        // A missing token selects the non-device endpoints below.
        val token = prefsDao.getToken() ?: ""

        val campaignRulesFlow = flow {
            // The language code is sent only when the config has the LANGUAGE_MANAGEMENT
            // capability.
            val response = if (StoreState.appConfig.configHasCapability(Capability.LANGUAGE_MANAGEMENT)) {
                if (token.isNotEmpty()) {
                    namiService.getDeviceCampaignRules(appId, token, Nami.refs.languageCode)
                } else {
                    namiService.getCampaignRules(appId, Nami.refs.languageCode)
                }
            } else if (token.isNotEmpty()){
                namiService.getDeviceCampaignRules(appId, token)
            } else {
                namiService.getCampaignRules(appId)
            }
            emit(response)
        }

        val flow = ApiErrorHandlingFlow(
            ApiFlowBuilder.build(null, apiResponseFlow = ApiResponseFlow(campaignRulesFlow)),
            postDeviceUseCase
        )

        // Any non-success result gives null, so callers get null rather than an empty list.
        val response = when (val apiResult = flow.single()) {
            is ApiSuccessResponse -> {
                // get all pages of results
                val response = apiResult.parseListResponse(CampaignRule::class.java)

                val pages: MutableList<CampaignRule>? = response?.items?.toMutableList()

                // Later pages are requested only when the first page parsed and names a next page.
                if (pages != null) {
                    val nextPage = response?.nextUrl
                    if (nextPage != null) {
                        fetchAllPages(postDeviceUseCase, CampaignRule::class.java, namiService, nextPage, pages)
                    }
                }
                pages
            }

            else -> null
        }

        // Rules with null or empty form factors are always dropped.
        var filteredResponse = response?.filterTo(arrayListOf()) { campaignRule ->
            // Keep only campaign rules that target this form factor
            campaignRule.formFactors.orEmpty().any { formFactor ->
                formFactor.deviceType == currentFormFactor
            }
        }

        // We filter down the list of campaigns by those that actually have valid entitlements. If we
        // get an empty list from the API we leave that as the result set. If the list of entitlements
        // provided is non-empty, we assume the caller has provided an entitled paywall list. We then
        // filter the API results by only retrieving the campaigns, in order given, which have an
        // associated entitled paywall.
        if (!entitlements.isNullOrEmpty() && !filteredResponse.isNullOrEmpty()) {
            // A rule is kept when some paywall's id equals the rule's paywall id. API order is kept, and
            // each rule is added once however many paywalls match.
            val entitledCampaigns = arrayListOf<CampaignRule>()
            for (campaignRule in filteredResponse) {
                entitlements.firstOrNull { paywall ->
                    paywall.id == campaignRule.paywallId
                }?.let {
                    entitledCampaigns.add(campaignRule)
                }
            }

            // Saving and the handler call run only in this branch. If nothing matches, the result
            // is an empty list, not null.
            prefsDao.savePaywalls(entitlements)
            prefsDao.saveRawList(entitledCampaigns)
            NamiCampaignManager.invokeNamiAvailableCampaignsResponseHandler(NamiCampaignManager.allCampaigns())
            filteredResponse = entitledCampaigns
        }

        return filteredResponse
    }

    /** The campaign rules last fetched and kept. */
    fun getCachedCampaignRules(): List<CampaignRule>? = prefsDao.loadCampaignRules()

    /** The campaign rules the app shipped (initial config or preview). */
    fun getCachedLocalCampaignRules(): List<CampaignRule>? = prefsDao.getCampaignRules()
}
