package com.briridor.virtuososdk.internal.interfaces;

/**
 * The segments of a segmented asset, read one by one.
 */
public interface ISegmentQueryResult {
    boolean hasNext();

    Object next();

    void close();
}
