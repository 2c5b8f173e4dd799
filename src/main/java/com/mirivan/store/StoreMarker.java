/*
 * Empty final class with no fields or methods; it holds no state and does nothing.
 */
package com.mirivan.store;

public final class StoreMarker {}
