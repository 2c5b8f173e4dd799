/*
 * Declares coroutine-based access to per-metric impression volumes: insert, update, and look up
 * one record by metric name and developer labels.
 */
package com.mirivan.store;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ImpressionVolumeDao {
  Object insert(ImpressionVolumeEntity volume, Continuation<? super Unit> continuation);

  Object update(ImpressionVolumeEntity volume, Continuation<? super Unit> continuation);

  Object findVolume(String metricName, String developerLabels, Continuation<? super ImpressionVolumeEntity> continuation);
}
