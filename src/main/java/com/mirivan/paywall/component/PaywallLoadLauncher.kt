/*
 * Moves a paywall load off the caller's thread: run() hands every constructor value unchanged to a
 * PaywallLoadWorker and calls its load() on the IO dispatcher, suspending until it returns.
 */
package com.mirivan.paywall.component

import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.model.NamiComponentPaywall
import com.mirivan.paywall.model.NamiPaywallEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PaywallLoadLauncher(
    private val viewModel: PaywallViewModel,
    private val paywall: NamiComponentPaywall,
    private val isAmazon: Boolean,
    private val event: NamiPaywallEvent,
    private val isReadOnly: Boolean,
    private val extras: Map<String, String>,
    private val slideId: String?,
    private val sectionId: String?,
    private val groupId: String?,
    private val launchSource: VideoPaywallPlayer?
) {
    suspend fun run() {
        // The view model's onPaywallStart launches run() in viewModelScope, so this switch keeps
        // the worker's state update and event callback off that scope's dispatcher.
        withContext(Dispatchers.IO) {
            PaywallLoadWorker(
                viewModel = viewModel,
                paywall = paywall,
                isAmazon = isAmazon,
                event = event,
                isReadOnly = isReadOnly,
                extras = extras,
                slideId = slideId,
                sectionId = sectionId,
                groupId = groupId,
                launchSource = launchSource
            ).load()
        }
    }
}
