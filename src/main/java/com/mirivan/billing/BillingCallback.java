/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package com.mirivan.billing;

public interface BillingCallback {
}
