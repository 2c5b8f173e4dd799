package com.briridor.common.internal.interfaces.concurrent

import java.util.concurrent.ConcurrentHashMap

/**
 * A thread-safe set backed by a ConcurrentHashMap.
 */
class ConcurrentHashSet<E> : MutableSet<E> by ConcurrentHashMap.newKeySet()
