/*
 * Specializes CollectionAdapter to Collection<Object>, passing the given Moshi element adapter and
 * a fixed 0 to its constructor.
 */
package com.mirivan.internal;

import com.squareup.moshi.JsonAdapter;

import java.util.Collection;

public final class CollectionJsonAdapter extends CollectionAdapter<Collection<Object>, Object> {
    public CollectionJsonAdapter(JsonAdapter<Object> elementAdapter) {
        super(elementAdapter, 0);
    }
}
