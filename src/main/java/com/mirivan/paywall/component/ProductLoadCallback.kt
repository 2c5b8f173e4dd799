/*
 * Stores each product load event as loadedSku inside the view model's initial state, replacing any
 * earlier event.
 */
package com.mirivan.paywall.component

import com.mirivan.event.ProductLoadEvent
import kotlinx.coroutines.flow.update

class ProductLoadCallback(
    private val viewModel: ComponentPaywallBaseActivity,
) : (ProductLoadEvent) -> Unit {

    override fun invoke(productLoadEvent: ProductLoadEvent) {
        viewModel.getViewModel().state.update { state ->
            state.copy(
                initialState = viewModel.getViewModel()
                    .state.value.initialState?.copy(
                        loadedSku = productLoadEvent,
                    ),
            )
        }
    }
}
