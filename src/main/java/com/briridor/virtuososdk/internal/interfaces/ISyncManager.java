package com.briridor.virtuososdk.internal.interfaces;

/**
 * The asset sync with the backplane.
 */
public interface ISyncManager {
}
