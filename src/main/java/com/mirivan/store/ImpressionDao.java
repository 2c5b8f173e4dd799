/*
 * Declares coroutine-based access to stored impressions: insert one, or read them all as a list.
 */
package com.mirivan.store;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.List;

public interface ImpressionDao {
  Object insert(ImpressionEntity impression, Continuation<? super Unit> continuation);

  Object getAll(Continuation<? super List<ImpressionEntity>> continuation);
}
