// Aztec encoder token chain: each token is a run of output bits linked back to the token before it.
package com.google.zxing.a.a;

import com.google.zxing.common.a_2;

abstract class g {
    // The empty token that starts every chain.
    static final g a = new g(null) {
        @Override
        void a(a_2 bits, byte[] text) {
        }
    };

    private final g b;

    g(g previous) {
        this.b = previous;
    }

    final g a() {
        return b;
    }

    /**
     * Adds a token writing the low bitCount bits of value.
     */
    final g a(final int value, final int bitCount) {
        return new g(this) {
            @Override
            void a(a_2 bits, byte[] text) {
                bits.a(value, bitCount);
            }
        };
    }

    /**
     * Adds a binary shift token for text[start, start + byteCount).
     */
    final g b(final int start, final int byteCount) {
        return new g(this) {
            @Override
            void a(a_2 bits, byte[] text) {
                if (byteCount > 62) {
                    // B/S, a 5-bit length of 0, then the length less 31 in 11 bits
                    bits.a(31, 5);
                    bits.a(0, 5);
                    bits.a(byteCount - 31, 11);
                    for (int i = 0; i < byteCount; i++) {
                        bits.a(text[start + i] & 0xff, 8);
                    }
                    return;
                }
                // Up to 31 bytes per B/S with a 5-bit length, so at most two shifts
                for (int done = 0; done < byteCount; done += 31) {
                    int n = Math.min(31, byteCount - done);
                    bits.a(31, 5);
                    bits.a(n, 5);
                    for (int i = 0; i < n; i++) {
                        bits.a(text[start + done + i] & 0xff, 8);
                    }
                }
            }
        };
    }

    /**
     * Appends this token's bits.
     */
    abstract void a(a_2 bits, byte[] text);
}
