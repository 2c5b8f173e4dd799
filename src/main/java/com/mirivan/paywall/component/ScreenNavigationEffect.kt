/*
 * Effect body that performs a pending screen navigation. When the requested screen is non-empty
 * and differs from the current page's name, it records the current route, navigates, clears the
 * request in the view model and marks the button as loading.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.mirivan.api.model.PaywallPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ScreenNavigationEffect(
    private val `$screen`: String,
    private val `$componentState`: PaywallPage?,
    private val `$activity`: ComponentPaywallBaseActivity,
    private val `$navController`: NavHostController?,
    private val `$buttonLoading`: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
     override suspend fun invoke(
         coroutineScope: CoroutineScope
     ) {
         if (`$screen` != `$componentState`?.name && `$screen`.isNotEmpty()) {
             // The stored route is the name of the page being left, or an empty string when there
             // is no page state.
             `$activity`.currentRoute = `$componentState`?.name ?: ""
             `$navController`?.navigate(`$screen`)
             // Resets screenToNavigate to an empty string, and an empty screen value fails the
             // isNotEmpty check above.
             ComponentPaywallBaseActivity.Companion.getViewModel(
                 `$activity`
             ).state.update { it.copy(screenToNavigate = "") }
             `$buttonLoading`.value = true
         }
     }
}
