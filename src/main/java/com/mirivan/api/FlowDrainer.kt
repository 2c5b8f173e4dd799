/*
 * Collects the wrapped flow to completion with NoOpFlowCollector, suspending until it finishes.
 */
package com.mirivan.api

import kotlinx.coroutines.flow.Flow

public class FlowDrainer<T>(
    private val flow: Flow<T>
) {
    public suspend fun drain(): Unit {
        flow.collect(NoOpFlowCollector)
    }
}
