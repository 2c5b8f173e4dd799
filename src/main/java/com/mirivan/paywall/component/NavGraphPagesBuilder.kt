package com.mirivan.paywall.component

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

class NavGraphPagesBuilder(
    private val state: ComponentPaywallState,
    private val viewModel: ComponentPaywallBaseActivity,
    private val isOnboardingCampaign: Boolean,
    private val navController: NavHostController,
) : (NavGraphBuilder) -> Unit {

    override fun invoke(builder: NavGraphBuilder) {
        // Requires a paywall to be set, or this throws. One destination is registered per template
        // page, keyed by its route.
        state.paywall!!.template.pages.forEach { page ->
            builder.composable(
                route = page.route,
            ) {
                // Every page gets the same template and state, and only the scope differs.
                viewModel.renderPaywallScreen(
                    template = state.paywall!!.template,
                    skus = state.skus,
                    skuMenus = state.skuMenus,
                    initialState = state.initialState,
                    isOnboardingCampaign = isOnboardingCampaign,
                    navController = navController,
                    scope = page,
                    vpp = state.paywallVideoManager,
                    fonts = state.paywall!!.fonts,
                )
            }
        }
    }
}
