/*
 * Coroutine-style data access: recordEvent resolves to a list of engage-time entities, and
 * recordEventAsync stores one entity, each completing through a Kotlin Continuation.
 */
package com.mirivan.store;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface EngageTimeDao {
    Object recordEvent(Continuation<? super List<EngageTimeEntity>> continuation);

    Object recordEventAsync(EngageTimeEntity engageTimeEntity, Continuation<? super Unit> continuation);
}
