/*
 * Immutable value describing a drop shadow: x and y offsets, blur, packed color and alpha, with
 * field-by-field equality, a matching hash and a readable string form.
 */
package com.mirivan.paywall.component.utils;

import androidx.compose.ui.graphics.Color;

public final class ShadowData {

    public final int x;

    public final int y;

    public final int blur;

    /**
     * Packed Compose color (Color.value); Java can't call Color's mangled helpers, so equality,
     * hashing and text use the packed long.
     */
    public final long color;

    public final float alpha;

    public ShadowData(int x, int y, int blur, long color, float alpha) {
        this.x = x;
        this.y = y;
        this.blur = blur;
        this.color = color;
        this.alpha = alpha;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShadowData)) {
            return false;
        }
        ShadowData shadowData = (ShadowData) obj;
        if (this.x != shadowData.x) {
            return false;
        }
        if (this.y != shadowData.y) {
            return false;
        }
        if (this.blur != shadowData.blur) {
            return false;
        }
        if (this.color != shadowData.color) {
            return false;
        }
        // Float.compare is used instead of ==, so two NaN alphas count as equal while 0.0f and
        // -0.0f do not.
        return Float.compare(this.alpha, shadowData.alpha) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines the same five fields that equals compares, each step multiplying by 31, so
        // equal shadows always hash alike.
        return (((((((Integer.hashCode(this.x) * 31) + Integer.hashCode(this.y)) * 31) + Integer.hashCode(this.blur)) * 31) + Long.hashCode(this.color)) * 31) + Float.hashCode(this.alpha);
    }

    @Override
    public final String toString() {
        // Long.toHexString prints unsigned hex without leading zeros, so a color value of 255
        // appears as color=0xff.
        return "ShadowData(x=" + this.x + ", y=" + this.y + ", blur=" + this.blur + ", color=0x" + Long.toHexString(this.color) + ", alpha=" + this.alpha + ')';
    }
}
