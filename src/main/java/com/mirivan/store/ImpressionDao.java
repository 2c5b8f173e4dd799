package com.mirivan.store;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.mirivan.rfv.UploadMetricsContinuation;

/**
 * Stores impressions. getAll reads every stored row.
 */
public interface ImpressionDao {
  Object insert(ImpressionEntity impression, Continuation<? super Unit> continuation);

  Object getAll(UploadMetricsContinuation continuation);
}
