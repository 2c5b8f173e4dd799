/*
 * An abstract base whose int constructor ignores its argument and delegates to the no-argument
 * constructor.
 */
package com.mirivan.billing;

public abstract class BillingBase {
    public BillingBase() {
    }

    public BillingBase(int marker) {
        this();
    }
}
