// A growable array of bits, appended to most-significant bit first (zxing's BitArray).
package com.google.zxing.common;

import java.util.Arrays;

public final class a_2 {
    // The bits, 32 to an int, lowest bit of each int first.
    private int[] a = new int[1];
    // Number of bits held.
    private int b;

    public a_2() {
    }

    /**
     * Appends the lowest numBits bits of value, most-significant first.
     */
    public void a(int value, int numBits) {
        for (int i = numBits - 1; i >= 0; i--) {
            if (b == a.length * 32) {
                a = Arrays.copyOf(a, a.length * 2);
            }
            if (((value >> i) & 1) != 0) {
                a[b >> 5] |= 1 << (b & 31);
            }
            b++;
        }
    }
}
