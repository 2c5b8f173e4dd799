package com.mirivan.store;

import com.mirivan.rfv.UploadEntriesContinuation;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Kotlin suspend signatures: the Object result may be the coroutine suspension marker rather than
 * a finished value.
 */
public interface EngageTimeDao {
    Object recordEvent(UploadEntriesContinuation uploadEntriesContinuation);

    Object recordEventAsync(EngageTimeEntity engageTimeEntity, Continuation<? super Unit> continuation);
}
