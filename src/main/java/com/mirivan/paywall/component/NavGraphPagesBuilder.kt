/*
 * Registers one navigation destination per template page, and each destination renders its page
 * through the activity using the template, products, menus, initial state, video player and fonts
 * held by the state given at construction.
 */
package com.mirivan.paywall.component

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

internal class NavGraphPagesBuilder(
    private val state: ComponentPaywallState,
    private val viewModel: ComponentPaywallBaseActivity,
    private val isOnboardingCampaign: Boolean,
    private val navController: NavHostController,
) : (NavGraphBuilder) -> Unit {

    override fun invoke(builder: NavGraphBuilder) {
        // Throws if the paywall or its template is null, so run this only after a template has
        // loaded; a null page list adds no routes, and a null route becomes an empty one.
        state.paywall!!.template!!.paywallPages.orEmpty().forEach { page ->
            builder.composable(
                route = page.route.orEmpty(),
            ) {
                viewModel.renderPaywallScreen(
                    state.paywall!!.template!!,
                    state.skus,
                    state.skuMenus,
                    state.initialState,
                    isOnboardingCampaign,
                    navController,
                    page,
                    state.paywallVideoManager,
                    state.paywall!!.fonts,
                )
            }
        }
    }
}
