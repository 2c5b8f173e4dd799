/*
 * Contract for types that expose a string id and a string name.
 */
package com.mirivan.paywall.model;

public interface NamedEntity {
    String getId();

    String getName();
}
