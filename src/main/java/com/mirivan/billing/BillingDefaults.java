/*
 * An abstract subclass in which both constructors end in BillingBase(0), and that value is ignored
 * there.
 */
package com.mirivan.billing;

public abstract class BillingDefaults extends BillingBase {
    public BillingDefaults() {
        super(0);
    }

    public BillingDefaults(int marker) {
        this();
    }
}
