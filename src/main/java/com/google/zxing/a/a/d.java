// Aztec mode tables: mode names, and the latch and shift codes between modes.
package com.google.zxing.a.a;

final class d {
    // Modes, by index: the digit mode uses 4-bit codes, the others 5-bit codes.
    static final String[] a = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

    /**
     * Latch from mode [from] to mode [to]: the codes to write, packed together in the low 16 bits,
     * and their total bit count in the high 16 bits. Where no direct latch exists the cheapest chain
     * is used (e.g. LOWER to UPPER goes D/L, U/L).
     */
    static final int[][] b = {
            // from UPPER: L/L 28, D/L 30, M/L 29; PUNCT via M/L P/L
            {0, l(5, 28), l(5, 30), l(5, 29), l(10, (29 << 5) | 30)},
            // from LOWER: UPPER via D/L U/L (4-bit 14); D/L 30, M/L 29; PUNCT via M/L P/L
            {l(9, (30 << 4) | 14), 0, l(5, 30), l(5, 29), l(10, (29 << 5) | 30)},
            // from DIGIT (4-bit codes): U/L 14, then the UPPER latches
            {l(4, 14), l(9, (14 << 5) | 28), 0, l(9, (14 << 5) | 29), l(14, (14 << 10) | (29 << 5) | 30)},
            // from MIXED: U/L 29, L/L 28, P/L 30; DIGIT via U/L D/L
            {l(5, 29), l(5, 28), l(10, (29 << 5) | 30), 0, l(5, 30)},
            // from PUNCT: U/L 31, then the UPPER latches
            {l(5, 31), l(10, (31 << 5) | 28), l(10, (31 << 5) | 30), l(10, (31 << 5) | 29), 0},
    };

    /**
     * Shift code from mode [from] for one character of mode [to], or -1 where there is none.
     * P/S is code 0 in UPPER, LOWER, DIGIT and MIXED; U/S is 28 in LOWER and 15 in DIGIT.
     */
    static final int[][] c = {
            {-1, -1, -1, -1, 0},
            {28, -1, -1, -1, 0},
            {15, -1, -1, -1, 0},
            {-1, -1, -1, -1, 0},
            {-1, -1, -1, -1, -1},
    };

    private d() {
    }

    private static int l(int bitCount, int codes) {
        return (bitCount << 16) | codes;
    }
}
