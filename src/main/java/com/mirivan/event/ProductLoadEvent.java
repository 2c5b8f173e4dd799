/*
 * An immutable value describing a product load by its failure flag, attempt count and loading
 * flag. Equality, hashing and the text form are all derived from those three fields.
 */
package com.mirivan.event;

public final class ProductLoadEvent {
    public final int attempts;
    public final boolean isFailed;
    public final boolean isLoading;

    public ProductLoadEvent(boolean isFailed, int attempts, boolean isLoading) {
        this.isFailed = isFailed;
        this.attempts = attempts;
        this.isLoading = isLoading;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Also returns false for null, because null is never an instance.
        if (!(other instanceof ProductLoadEvent)) {
            return false;
        }
        ProductLoadEvent productLoadEvent = (ProductLoadEvent) other;
        return this.isFailed == productLoadEvent.isFailed && this.attempts == productLoadEvent.attempts && this.isLoading == productLoadEvent.isLoading;
    }

    @Override
    public int hashCode() {
        boolean failed = this.isFailed;
        // Combines the fields as ((failed × 31) + attempts) × 31 + loading. For isFailed true,
        // attempts 2 and isLoading false, that gives (31 + 2) × 31 = 1023.
        return ((((failed ? 1 : 0) * 31) + Integer.hashCode(this.attempts)) * 31) + (this.isLoading ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ProductLoadEvent(isFailed=" + this.isFailed + ", attempts=" + this.attempts + ", isLoading=" + this.isLoading + ")";
    }
}
