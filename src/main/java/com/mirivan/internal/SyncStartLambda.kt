/*
 * Suspend callable that runs the owner's refreshAll with the owner's appId.
 */
package com.mirivan.internal

internal class SyncStartLambda(private val owner: DeviceSync) {

    suspend operator fun invoke() {
        owner.fetchRequiredDataUseCase.refreshAll(owner.appId)
    }

}
