/*
 * Turns a paywall component's user action into its side effects and then into an analytics event.
 * invoke first calls resolveSku, which runs the action's effect: closing, restoring, deep links,
 * navigation, group toggles, SKU selection, purchase, product reload, drawers or video. resolveSku
 * returns the SKU the action ended up using. invoke then maps the action to a NamiPaywallAction
 * and sends one NamiPaywallEvent through PaywallConverter.onPaywallEvent. Actions with no mapping,
 * such as SET_STATE and play/pause, send nothing from invoke. NAMI_NAVIGATE_TO_SCREEN and
 * SET_STATE send or pass on their own events inside resolveSku. All view state is read from and
 * written to the activity's PaywallViewModel stateFlow.
 */
package com.mirivan.paywall.component

import android.content.Intent
import android.net.Uri
import com.mirivan.Nami
import com.mirivan.api.model.Capability
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.component.custom.resolveTemplateValue
import com.mirivan.api.model.hasCapability
import com.mirivan.billing.BillingManager
import com.mirivan.billing.amazon.AmazonDeviceChecker
import com.mirivan.internal.NamiLog
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PlaybackState
import com.mirivan.paywall.model.NamiPaywallAction.*
import com.mirivan.paywall.model.NamiPaywallComponentChange
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.util.extensions.getFreePricingPhase

/**
 * Implements a five-argument function type, so it can be passed wherever components expect an
 * action callback. The meaning of promo and fallbackValue depends on the action. For SET_STATE
 * they are the new and previous group id templates. For the drawer actions promo is the header id.
 * For most other actions they are only copied into the event's componentChange.
 */
internal class UserActionHandler(private val activity: ComponentPaywallBaseActivity) : (UserAction, NamiSKU?, String?, String?, String?) -> Unit {
    /**
     * Read through the activity on every access rather than cached, so it always reflects the
     * activity's current viewModel instance.
     */
    private val viewModel: PaywallViewModel
        get() = activity.viewModel

    /**
     * The order matters: the side effect runs before the event is built. So skus, video metadata
     * and elapsed time in the event are read after the action has changed state. A mute toggle,
     * for example, is already applied when the metadata is read.
     */
    override fun invoke(
        action: UserAction,
        sku: NamiSKU?,
        promo: String?,
        fallbackValue: String?,
        screenId: String?
    ) {
        // Returns sku unchanged for most actions. For a buy or purchase it returns the SKU that
        // was actually purchased, which may carry a promo offer id and token.
        val selectedSKU = resolveSku(action, sku, promo, fallbackValue, screenId)
        // A null result means no event is sent from invoke for this action.
        val namiPaywallAction = when (action.function) {
            PaywallAction.NAMI_BUY_SKU -> NAMI_BUY_SKU
            PaywallAction.NAMI_SELECT_SKU -> NAMI_SELECT_SKU
            PaywallAction.NAMI_RESTORE_PURCHASES -> NAMI_RESTORE_PURCHASES
            PaywallAction.NAMI_SIGN_IN -> NAMI_SIGN_IN
            PaywallAction.NAMI_CLOSE_PAYWALL -> NAMI_CLOSE_PAYWALL
            PaywallAction.NAMI_PURCHASE_SELECTED_SKU -> NAMI_PURCHASE_SELECTED_SKU
            PaywallAction.NAMI_DEEP_LINK -> NAMI_DEEP_LINK
            PaywallAction.NAMI_NAVIGATE_TO_SCREEN -> NAMI_PAGE_CHANGE
            PaywallAction.NAMI_RELOAD_PRODUCTS -> NAMI_RELOAD_PRODUCTS
            PaywallAction.NAMI_COLLAPSIBLE_DRAWER_OPEN -> NAMI_COLLAPSIBLE_DRAWER_OPEN
            PaywallAction.NAMI_COLLAPSIBLE_DRAWER_CLOSE -> NAMI_COLLAPSIBLE_DRAWER_CLOSE
            PaywallAction.NAMI_MUTE_VIDEO -> NAMI_VIDEO_MUTED
            PaywallAction.NAMI_UNMUTE_VIDEO -> NAMI_VIDEO_UNMUTED
            else -> null

        }
        namiPaywallAction?.let {
            val componentChange = NamiPaywallComponentChange(promo, fallbackValue)

            // Send a video ended event before the paywall is closed
            if (action.function == PaywallAction.NAMI_CLOSE_PAYWALL) {
                // keepPlaying is set before the video-ended event is sent, and that event precedes
                // the NAMI_CLOSE_PAYWALL event built below.
                viewModel.stateFlow.value.paywallVideoManager.apply {
                    keepPlaying = true
                    activity.sendPaywallEvent(NAMI_VIDEO_ENDED, getVideoMetadata())
                }
            }

            // promo and fallbackValue go into componentChange unchanged; they are not
            // template-resolved here, unlike the SET_STATE path.
            val event = NamiPaywallEvent(
                action = it,
                campaignId = activity.campaignId,
                campaignName = activity.campaignName,
                campaignType = activity.campaignType,
                campaignLabel = activity.campaignLabel,
                campaignUrl = activity.campaignUrl,
                paywallId = activity.paywallId,
                paywallName = activity.paywallName,
                componentChange = componentChange,
                segmentId = activity.segment,
                externalSegmentId = activity.externalSegment,
                deeplinkUrl = action.parameters?.url,
                sku = selectedSKU ?: sku,
                skus = viewModel.stateFlow.value.skus,
                purchases = emptyList(),
                videoMetadata = when(action.function) {
                    // Only the mute and unmute actions attach video metadata; every other event
                    // carries null.
                    PaywallAction.NAMI_MUTE_VIDEO, PaywallAction.NAMI_UNMUTE_VIDEO -> viewModel.stateFlow.value.paywallVideoManager.getVideoMetadata()
                    else -> null
                },
                timeSpentOnPaywall = viewModel.getElapsedSeconds()
            )
            // Page changes were already sent from resolveSku together with the navigation, so
            // sending this one as well would report the page change twice.
            if (it != NAMI_PAGE_CHANGE) {
                PaywallConverter.onPaywallEvent?.invoke(event)
            }
        }
    }

    /**
     * Performs the action's side effect and returns the SKU to report. It returns early from
     * inside branches when a purchase happens, when a purchase is skipped, or when the video is
     * paused. Otherwise it falls through and returns the incoming sku.
     */
    private fun resolveSku(
        action: UserAction,
        sku: NamiSKU?,
        promo: String?,
        fallbackValue: String?,
        screenId: String?
    ): NamiSKU? {
        when (action.function) {
            PaywallAction.NAMI_CLOSE_PAYWALL -> {
                // If a host callback is registered, it gets the activity and decides how to close.
                // Otherwise the paywall is dismissed directly.
                val closeFunction = PaywallConverter.onPaywallShown
                if (closeFunction != null) {
                    closeFunction.invoke(activity)
                } else {
                    NamiPaywallManager.dismiss(activity)
                }
            }

            PaywallAction.NAMI_RESTORE_PURCHASES -> {
                activity.restorePurchases()
            }

            // Only invokes the registered callback with the activity; without one this action has
            // no effect besides its event.
            PaywallAction.NAMI_SIGN_IN -> {
                PaywallConverter.onPaywallClosed?.invoke(activity)
            }

            PaywallAction.NAMI_DEEP_LINK -> {
                // A registered handler takes over URL handling completely; the paywall then stays
                // open unless that handler closes it.
                action.parameters?.url?.let { url ->
                    if (PaywallConverter.onSkuSelected != null) {
                        PaywallConverter.onSkuSelected?.invoke(activity, url)
                    } else {
                        // The paywall is dismissed before the view intent is started. A failure to
                        // resolve or start it, such as no app handling the URI, is only logged.
                        NamiPaywallManager.dismiss(activity)
                        try {
                            val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            activity.startActivity(deepLinkIntent)
                        } catch (e: Exception) {
                            NamiLog.instance.debug("Unable to open deeplink uri $url - ${e.message}")
                        }
                    }
                } ?: NamiLog.instance.debug("Paywall deep link action invoked, but no url present.")
            }

            PaywallAction.NAMI_BUY_SKU -> {
                // With a null sku nothing is bought and null is returned.
                sku?.let { return buySku(action, it) }
            }

            PaywallAction.NAMI_NAVIGATE_TO_SCREEN -> {
                action.parameters?.let { params ->
                    params.screen?.let { screen ->
                        if (activity.currentRoute == screen) {
                            activity.navController?.popBackStack()
                        } else {
                            viewModel.updateState {
                                copy(screenToNavigate = screen)
                            }
                        }
                        // Here componentChange holds the target screen in its second slot. This
                        // event is sent directly, and it is also handed to applyPartialState as
                        // context.
                        val componentChange = NamiPaywallComponentChange(null, screen)
                        val event = NamiPaywallEvent(
                            action = NAMI_PAGE_CHANGE,
                            campaignId = activity.campaignId,
                            campaignName = activity.campaignName,
                            campaignLabel = activity.campaignLabel,
                            campaignUrl = activity.campaignUrl,
                            campaignType = activity.campaignType,
                            paywallId = activity.paywallId,
                            paywallName = activity.paywallName,
                            componentChange = componentChange,
                            segmentId = activity.segment,
                            externalSegmentId = activity.externalSegment,
                            deeplinkUrl = params.url,
                            skus = viewModel.stateFlow.value.skus,
                            purchases = emptyList(),
                            timeSpentOnPaywall = viewModel.getElapsedSeconds()
                        )
                        PaywallConverter.onPaywallEvent?.invoke(event)

                        // The partial state is applied after navigation is requested. screenId is
                        // passed as asSlide so the change can be tied to the originating screen.
                        params.partialState?.let {
                            viewModel.applyPartialState(
                                partialState = it,
                                context = activity.launchContext,
                                paywallEvent = event,
                                asSlide = screenId
                            )
                        }
                    }
                }
            }

            PaywallAction.SET_STATE -> {
                // A non-empty promo means a group switch. An empty or null promo only applies the
                // action's partial state.
                if (!promo.isNullOrEmpty()) {
                    // The new and previous group ids are resolved against initialState without a
                    // launch context, and only for the event's componentChange. A value that does
                    // not resolve to a String becomes null.
                    val groupId = promo?.let {
                        it.resolveTemplateValue(
                            null,
                            emptyList(),
                            null,
                            viewModel.stateFlow.value.initialState,
                            null
                        ) as? String
                    }
                    val previousGroupId = fallbackValue?.let {
                        it.resolveTemplateValue(
                            null,
                            emptyList(),
                            null,
                            viewModel.stateFlow.value.initialState,
                            null
                        ) as? String
                    }
                    val componentChange = NamiPaywallComponentChange(groupId, previousGroupId)
                    val event = NamiPaywallEvent(
                        action = NAMI_TOGGLE_CHANGE,
                        campaignId = activity.campaignId,
                        campaignName = activity.campaignName,
                        campaignLabel = activity.campaignLabel,
                        campaignUrl = activity.campaignUrl,
                        campaignType = activity.campaignType,
                        paywallId = activity.paywallId,
                        paywallName = activity.paywallName,
                        componentChange = componentChange,
                        segmentId = activity.segment,
                        externalSegmentId = activity.externalSegment,
                        deeplinkUrl = action.parameters?.url,
                        purchases = emptyList(),
                        timeSpentOnPaywall = viewModel.getElapsedSeconds()
                    )
                    // The id used for the state change is resolved again, this time with the
                    // launch context. It is cast to String without a fallback.
                    val expandedId = promo.resolveTemplateValue(
                        null,
                        emptyList(),
                        null,
                        viewModel.stateFlow.value.initialState,
                        activity.launchContext
                    ) as String
                    // The event is sent with the skus of the new group, and only then is the state
                    // switched. Listeners therefore see the group's products in the event itself.
                    val skus = viewModel.getSkusForGroup(expandedId)
                    val updatedEvent = event.copy(skus = skus)
                    PaywallConverter.onPaywallEvent?.invoke(updatedEvent)
                    // If initialState is null it stays null, but skus is still replaced with the
                    // group's list.
                    viewModel.updateState {
                        val state = initialState?.copy(currentGroupId = expandedId)
                        copy(initialState = state, skus = skus)
                    }
                } else {
                    val event = NamiPaywallEvent(
                        action = NAMI_TOGGLE_CHANGE,
                        campaignId = activity.campaignId,
                        campaignName = activity.campaignName,
                        campaignLabel = activity.campaignLabel,
                        campaignUrl = activity.campaignUrl,
                        campaignType = activity.campaignType,
                        paywallId = activity.paywallId,
                        paywallName = activity.paywallName,
                        componentChange = null,
                        segmentId = activity.segment,
                        externalSegmentId = activity.externalSegment,
                        deeplinkUrl = action.parameters?.url,
                        purchases = emptyList(),
                        timeSpentOnPaywall = viewModel.getElapsedSeconds()
                    )
                    action.parameters?.partialState?.let {
                        viewModel.applyPartialState(
                            partialState = it,
                            context = activity.launchContext,
                            paywallEvent = event,
                            asSlide = screenId
                        )
                    }
                }
            }

            PaywallAction.NAMI_SELECT_SKU -> {
                if (sku != null) {
                    val skuId = sku.id
                    if (skuId != null) {
                        // Selection is stored per group in selectedProducts, keyed by
                        // currentGroupId. For example, with group "g1", selectedProducts {g1: "a"}
                        // and a tapped sku "b", the map becomes {g1: "b"}.
                        val groupId = viewModel.stateFlow.value.initialState?.currentGroupId ?: ""
                        val selectedProducts = viewModel.stateFlow.value.initialState?.selectedProducts ?: emptyMap()
                        val updatedProducts = selectedProducts.toMutableMap()
                        // No state update happens when the sku is already selected for the group,
                        // or when there is no current group. This avoids emitting a state that has
                        // not changed.
                        if (skuId != updatedProducts[groupId] && groupId.isNotEmpty()) {
                            viewModel.updateState {
                                updatedProducts[groupId] = skuId
                                val state = initialState?.copy(selectedProducts = updatedProducts)
                                copy(
                                    initialState = state
                                )
                            }
                        }
                    }
                }
            }

            PaywallAction.NAMI_PURCHASE_SELECTED_SKU -> {
                val partialState = viewModel.stateFlow.value.initialState
                val skus = viewModel.stateFlow.value.skus
                // With no current group, or no selection for it, nothing is purchased and the
                // incoming sku is returned.
                val groupId = partialState?.currentGroupId ?: ""
                if (groupId.isNotEmpty()) {
                    // The selected id must exist in the loaded skus. If it does not, the method
                    // returns the incoming sku without purchasing.
                    partialState?.selectedProducts?.get(groupId)?.let { skuId ->
                        val selectedSku =
                            skus.firstOrNull { searched -> searched.id == skuId } ?: return sku
                        // The promo template is expanded against the incoming sku, not the
                        // selected one.
                        val promo =
                            if (action.parameters != null && action.parameters?.promo != null) {
                                action.parameters?.promo!!.expandTemplate(
                                    sku,
                                    emptyList(),
                                    null,
                                    viewModel.stateFlow.value.initialState,
                                    null
                                )
                            } else {
                                null
                            }

                        val paywall = viewModel.stateFlow.value.paywall
                        val template = paywall?.template

                        // Offers are chosen in three tiers. First, an explicit promo matched by
                        // offerId, used only with CONDITIONAL_PRODUCT_OFFER. Next, a free-trial
                        // offer, used only with CONDITIONAL_PRODUCT_TRIAL. Last, the first listed
                        // offer, used with CONDITIONAL_PRODUCT_OFFER. Without the needed
                        // capability, the plain product is bought.
                        val purchaseSKU = if (promo != null &&
                            template != null &&
                            template.hasCapability(Capability.CONDITIONAL_PRODUCT_OFFER)
                        ) {
                            // Promo offers only apply to subscriptions; other products are not purchased here
                            if (selectedSku.productDetails?.productType != "subs") {
                                return selectedSku
                            }
                            // Only an exact offerId match counts. If there is no match, or the
                            // matched offer has no id, the plain selected sku is purchased.
                            val selectedPromo =
                                selectedSku.productDetails?.subscriptionOfferDetails?.firstOrNull { details ->
                                    details.offerId == promo
                                }
                            if (selectedPromo != null && selectedPromo.offerId != null) {
                                NamiLog.instance.debug("Found a promo offer ${selectedPromo.offerId}")
                                NamiSKU.create(
                                    namiSKU = selectedSku,
                                    promoOfferID = selectedPromo.offerId,
                                    promoOfferToken = selectedPromo.offerToken
                                )
                            } else {
                                NamiLog.instance.debug("Promo id $promo was provided but found no matching offer")
                                selectedSku
                            }
                        } else {
                            if (Nami.isInitialized()) {
                                AmazonDeviceChecker.isAmazonDevice(Nami.refs.context)
                            }
                            if (selectedSku.productDetails?.productType != "subs") {
                                selectedSku
                            } else {
                                // If there is no promo offer provided, then check if there is
                                // a trial offer for the selected product and provide that
                                val selectedPromo =
                                    selectedSku.productDetails?.subscriptionOfferDetails?.firstOrNull { details ->
                                        details.offerId != null && selectedSku.productDetails?.getFreePricingPhase() != null
                                    }
                                // The trial search above tests the free pricing phase on the
                                // product, not on each offer. So whenever the product has a free
                                // phase, it picks the first offer that has an id.
                                if (selectedPromo != null &&
                                    template != null &&
                                    template.hasCapability(Capability.CONDITIONAL_PRODUCT_TRIAL)
                                ) {
                                    NamiLog.instance.debug("Found a free trial offer ${selectedPromo.offerId}")
                                    NamiSKU.create(
                                        namiSKU = selectedSku,
                                        promoOfferID = selectedPromo.offerId,
                                        promoOfferToken = selectedPromo.offerToken
                                    )
                                } else {
                                    // This fallback takes the first offer in the list without
                                    // checking pricing phases. It is used only if that offer has
                                    // an id.
                                    val genericOffer =
                                        selectedSku.productDetails?.subscriptionOfferDetails?.let { offers ->
                                            offers.firstOrNull()
                                        }
                                    if (genericOffer != null && genericOffer.offerId != null && template != null &&
                                        template.hasCapability(Capability.CONDITIONAL_PRODUCT_OFFER)
                                    ) {
                                        NamiLog.instance.debug("Found an offer ${genericOffer.offerId}")
                                        NamiSKU.create(
                                            namiSKU = selectedSku,
                                            promoOfferID = genericOffer.offerId,
                                            promoOfferToken = genericOffer.offerToken
                                        )
                                    } else {
                                        selectedSku
                                    }
                                }
                            }
                        }

                        // The purchase starts with whichever SKU the tiers chose, and that same
                        // SKU is returned so invoke reports it.
                        activity.purchaseSku(purchaseSKU)

                        return purchaseSKU
                    }
                }
            }
            PaywallAction.NAMI_RELOAD_PRODUCTS -> {
                val thisPaywall = viewModel.stateFlow.value.paywall
                // Marking products as not loaded before the fetch lets other code see that a
                // reload is in progress.
                Nami.refs.productsLoaded = false
                val isAmazonBuild = AmazonDeviceChecker.isAmazonDevice(Nami.refs.context)
                // The device check decides which store is queried: Google Play billing here, the
                // Amazon SKU check otherwise.
                if (!isAmazonBuild) {
                    if (!BillingManager.isBillingReady()) {
                        NamiLog.instance.debug("Google Play connect is not ready for products reload.")
                        val context = Nami.refs.context.applicationContext
                        // The connect callback is ignored, and the fetch below starts right away
                        // without waiting for the connection to finish.
                        BillingManager.connect(context) { _, _, _ -> }
                    } else {
                        NamiLog.instance.debug("Google Play connect is ready for products reload.")
                    }

                    NamiLog.instance.debug("Starting Google product reload.")
                    // With no paywall in state, no fetch happens, even though productsLoaded has
                    // already been reset.
                    thisPaywall?.let(viewModel::fetchSkusForPaywall)
                } else {
                    NamiLog.instance.debug("Starting Amazon product reload")
                    thisPaywall?.let(viewModel::checkAmazonSkus)
                }
            }
            PaywallAction.NAMI_COLLAPSIBLE_DRAWER_OPEN, PaywallAction.NAMI_COLLAPSIBLE_DRAWER_CLOSE -> {
                viewModel.updateState {
                    // Both open and close toggle the id, so each action just flips membership. For
                    // example, with open ids [a]: promo "a" gives [] and promo "b" gives [a, b]. A
                    // null promo leaves the list unchanged.
                    val currentList = (initialState?.openHeaderIds as? List<*>)?.toMutableList() ?: mutableListOf()
                    promo?.let { id ->
                        if (currentList.contains(id)) {
                            currentList.remove(id)
                        } else {
                            currentList.add(id)
                        }
                    }
                    copy(initialState = initialState?.copy(openHeaderIds = currentList))
                }
            }
            // Play and pause share one toggle. If the player is playing, it is paused and the
            // method returns at once. Otherwise play is requested and the state is set to PLAYING
            // even if there is no player.
            PaywallAction.NAMI_PLAY_VIDEO, PaywallAction.NAMI_PAUSE_VIDEO -> {
                viewModel.state.value.paywallVideoManager.apply {
                    val player = player
                    if (player?.isPlaying == true) {
                        pause()
                        return sku
                    }
                    player?.play()
                    playPauseState.value = PlaybackState.PLAYING
                }
            }

            PaywallAction.NAMI_MUTE_VIDEO, PaywallAction.NAMI_UNMUTE_VIDEO -> {
                viewModel.state.value.paywallVideoManager.apply {
                    // muted is flipped first, and the volume then follows the new value: muted
                    // false becomes true, giving volume 0f.
                    muted.value = !muted.value
                    player?.volume = if (muted.value) 0f else 1f
                }
            }
            else -> { }
        }
        // The default for every action that did not return early, including unhandled ones.
        return sku
    }

    /**
     * Buys the given sku, possibly with an offer attached, and returns the SKU actually purchased.
     * It always starts a purchase, except when a promo is set with CONDITIONAL_PRODUCT_OFFER and
     * the product is not a subscription.
     */
    private fun buySku(action: UserAction, sku: NamiSKU): NamiSKU {
        var outSKU = sku
        // The promo template is expanded with this sku and the current initialState; a null promo
        // or null parameters skip the explicit-offer branch.
        val promo =
            if (action.parameters != null && action.parameters?.promo != null) {
                action.parameters?.promo!!.expandTemplate(
                    sku,
                    emptyList(),
                    null,
                    viewModel.stateFlow.value.initialState,
                    null
                )
            } else {
                null
            }

        val paywall = viewModel.stateFlow.value.paywall
        val template = paywall?.template

        if (promo != null &&
            template != null &&
            template.hasCapability(Capability.CONDITIONAL_PRODUCT_OFFER)
        ) {
            // Promo offers only apply to subscriptions; other products are not purchased here
            if (sku.productDetails?.productType != "subs") return sku
            val selectedPromo =
                sku.productDetails?.subscriptionOfferDetails?.firstOrNull { details ->
                    details.offerId == promo
                }
            // A match is purchased with its offer id and token attached. Unlike the selected-sku
            // path, this does not require the matched offerId to be non-null.
            if (selectedPromo != null) {
                NamiLog.instance.debug(
                    "Found expected offer ${selectedPromo.offerId} " +
                        "${selectedPromo.offerToken}"
                )
                outSKU = NamiSKU.create(
                    namiSKU = sku,
                    promoOfferID = selectedPromo.offerId,
                    promoOfferToken = selectedPromo.offerToken
                )
                activity.purchaseSku(outSKU)
                return outSKU
            } else {
                NamiLog.instance.debug(
                    "Promo id $promo was provided but found no " +
                        "matching offer"
                )
            }
            // Reached when no offer matched the promo: the plain sku is purchased.
            activity.purchaseSku(outSKU)
            return outSKU
        } else {
            if (Nami.isInitialized()) {
                AmazonDeviceChecker.isAmazonDevice(Nami.refs.context)
            }
            // If there is no promo offer provided, then check if there is
            // a trial offer for the selected product and provide that
            sku.productDetails?.productType?.let {
                if (it != "subs") {
                    activity.purchaseSku(outSKU)
                    return outSKU
                }
                // Like the selected-sku path, the free-phase test looks at the whole product. So
                // this picks the first offer with an id whenever any free phase exists.
                var resolvedPromo =
                    sku.productDetails?.subscriptionOfferDetails?.firstOrNull { details ->
                        details.offerId != null && sku.productDetails?.getFreePricingPhase() != null
                    }

                if (resolvedPromo != null && template != null &&
                    template.hasCapability(Capability.CONDITIONAL_PRODUCT_TRIAL)
                ) {
                    NamiLog.instance.debug("Found a free trial offer ${resolvedPromo.offerId}")
                    outSKU = NamiSKU.create(
                        namiSKU = sku,
                        promoOfferID = resolvedPromo.offerId,
                        promoOfferToken = resolvedPromo.offerToken
                    )
                } else {
                    // The fallback offer replaces the trial candidate and is attached only if it
                    // has an id and the template allows conditional offers.
                    resolvedPromo =
                        sku.productDetails?.subscriptionOfferDetails?.let { offers ->
                            offers.firstOrNull()
                        }

                    if (resolvedPromo != null && resolvedPromo.offerId != null && template != null &&
                        template.hasCapability(Capability.CONDITIONAL_PRODUCT_OFFER)
                    ) {
                        NamiLog.instance.debug("Found an offer ${resolvedPromo.offerId}")
                        outSKU = NamiSKU.create(
                            namiSKU = sku,
                            promoOfferID = resolvedPromo.offerId,
                            promoOfferToken = resolvedPromo.offerToken
                        )
                    }
                }
            }
            // Also reached when productType is null, which skips offer resolution entirely and
            // buys the sku unchanged.
            activity.purchaseSku(outSKU)
            return outSKU
        }
    }
}
