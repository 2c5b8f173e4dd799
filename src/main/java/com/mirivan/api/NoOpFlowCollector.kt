package com.mirivan.api

import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes every value and keeps none.
 */
internal object NoOpFlowCollector : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {}
}
