/*
 * Declares coroutine-based access to per-metric engage-time volumes: insert a record, update it,
 * or look one up by metric name and developer labels.
 */
package com.mirivan.store;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface EngageTimeVolumeDao {
  Object insert(EngageTimeVolumeEntity volume, Continuation<? super Unit> continuation);

  Object update(EngageTimeVolumeEntity volume, Continuation<? super Unit> continuation);

  Object findVolume(String metricName, String developerLabels, Continuation<? super EngageTimeVolumeEntity> continuation);
}
