/*
 * toIndex turns a one-based number into a zero-based index (5 gives 4, while 0 throws
 * NullPointerException), and copyPrefix(count) returns the first count values of 1 to 9.
 */
package com.mirivan.api.request;

public final class RequestIntArrays {
    public static final int[] DEFAULT_VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    public static int toIndex(int n) {
        switch (n) {
            case 0: throw null;
            default:
                return n - 1;
        }
    }

    public static int[] copyPrefix(int count) {
        int[] copy = new int[count];
        // A count above 9 makes arraycopy throw an index-out-of-bounds exception.
        System.arraycopy(DEFAULT_VALUES, 0, copy, 0, count);
        return copy;
    }
}
