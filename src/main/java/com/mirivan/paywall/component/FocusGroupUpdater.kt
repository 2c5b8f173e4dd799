/*
 * Keeps the view model's focus group id in step with the string it is given, and writes to state
 * only when that string differs from the id already held.
 */
package com.mirivan.paywall.component

import kotlinx.coroutines.flow.update

internal class FocusGroupUpdater(private val `$activity`: ComponentPaywallBaseActivity) : Function1<String?, Unit> {
    override fun invoke(`$this$callSetFocusGroupIfNeeded`: String?) {
        val viewModel = ComponentPaywallBaseActivity.Companion.getViewModel(`$activity`)
        val currentFocusGroupId = viewModel.stateFlow.value.initialState?.focusGroupId
        val focusGroupId = `$this$callSetFocusGroupIfNeeded`
        // Equal values skip the update entirely. When the initial state is null, the copy below is
        // also null, so initialState stays null.
        if (focusGroupId != currentFocusGroupId) {
            viewModel.state.update {
                it.copy(initialState = viewModel.stateFlow.value.initialState?.copy(focusGroupId = focusGroupId))
            }
        }
    }
}
