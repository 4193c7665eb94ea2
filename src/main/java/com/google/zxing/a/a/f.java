package com.google.zxing.a.a;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Represents all information about a sequence necessary to generate the current output.
 * Note that an instance is immutable.
 */
final class f {
    /**
     * 初始状态
     */
    static final f a = new f(g.a, 0, 0, 0);

    // The current mode of the encoding.
    private final int b;
    // The list of tokens that we output.
    private final g c;
    /**
     * 已统计过字节数
     */
    private final int d_2;
    /**
     * 消耗的bit数
     */
    private final int e;

    private f(g token, int mode, int byteCount, int bitCount) {
        this.c = token;
        this.b = mode;
        this.d_2 = byteCount;
        this.e = bitCount;
    }

    int a() {
        return b;
    }

    int b() {
        return d_2;
    }

    int c() {
        return e;
    }

    /**
     * 进行模式切换，并写入一个值
     */
    f a(int newMode, int value) {
        int bitCount = this.e;
        g token = this.c;

        // Add the token that was needed to move to the next mode.
        if (newMode != this.b) {
            // The table entry packs two values: the low 16 bits are written as the token value and
            // the high 16 bits give its width in bits.
            int latch = d.b[this.b][newMode];
            token = token.a(latch & 0xffff, latch >> 16);
            bitCount += latch >> 16;
        }

        // Put in the actual value.
        int latch = newMode == 2 ? 4 : 5;
        token = token.a(value, latch);
        bitCount += latch;
        // The byte counter resets to 0 because a mode change always ends any pending byte run.
        return new f(token, newMode, 0, bitCount);
    }

    /**
     * 不切换模式，追加表中的切换码及一个5bit的值
     */
    f b(int index, int length) {
        g token = this.c;
        // 模式2时切换码占4bit，其他模式占5bit
        int latch = this.b == 2 ? 4 : 5;
        int bitCount = this.e;
        // The table code is written first, then the length as 5 bits, so each call adds 9 or 10
        // bits.
        token = token.a(d.c[this.b][index], latch).a(length, 5);
        bitCount += latch + 5;
        return new f(token, this.b, 0, bitCount);
    }

    /**
     * 添加一个字节
     * @param index 当前字节的位置
     */
    f a(int index) {
        g token = this.c;
        int mode = this.b;
        int bitCount = this.e;
        // 模式4或2时需先切换到模式0
        if (this.b == 4 || this.b == 2) {
            int latch = d.b[this.b][0];
            // 将切换码的低16位作为值、高16位作为bit数写入token
            token = token.a(latch & 0xffff, latch >> 16);
            // 累计bitCount
            bitCount += latch >> 16;
            // 设置新的模式
            mode = 0;
        }
        // Cost of the byte being added depends on how many are already pending. The 1st and 32nd
        // bytes cost 18 bits, the 63rd costs 9, and all others cost 8. For example, three bytes
        // add 18 + 8 + 8 = 34 bits.
        int deltaBitCount = (d_2 == 0 || d_2 == 31) ? 18 : (d_2 == 62) ? 9 : 8;
        f result = new f(token, mode, d_2 + 1, bitCount + deltaBitCount);
        // When the pending count reaches 2078, the run is closed so the counter never grows past
        // that value.
        if (result.d_2 == 2078) {
            // 累计字节数达到上限时，结束当前的字节序列
            result = result.b(index + 1);
        }
        return result;
    }

    /**
     * 结束当前的字节序列
     * @param index 结束位置
     */
    f b(int index) {
        // With no pending bytes there is nothing to close, so the same instance is returned.
        if (d_2 == 0) {
            return this;
        }
        // The run starts d_2 bytes before index, so the slice covers text[index - d_2, index).
        g token = this.c.b(index - d_2, this.d_2);
        return new f(token, this.b, 0, this.e);
    }

    /**
     * 检测本状态是否比其他状态更优（内容编码所需占用的bit数更小或相等)
     */
    boolean a(f that) {
        /**
         * 加上当前模式切换状态码占用的bit数
         */
        int mySize = this.e + (d.b[this.b][that.b] >> 16);
        // Ten bits are added when that state has an open byte run and this one has none or a
        // longer one, so the comparison is not symmetric.
        if (that.d_2 > 0 && (this.d_2 == 0 || this.d_2 > that.d_2)) {
            mySize += 10;
        }
        return mySize <= that.e;
    }

    com.google.zxing.common.a_2 a(byte[] text) {
        // Reverse the tokens, so that they are in the order that they should be output
        Deque<g> symbols = new LinkedList<>();
        // Any open byte run is closed at the end of the text first, so its token is part of the
        // chain.
        f endState = b(text.length);
        // The chain links from the newest token back to the oldest, so each token is pushed to the
        // front to restore output order.
        for (g token = endState.c; token != null; token = token.a()) {
            symbols.addFirst(token);
        }
        com.google.zxing.common.a_2 bitArray = new com.google.zxing.common.a_2();
        // Add each token to the result.
        for (g symbol : symbols) {
            symbol.a(bitArray, text);
        }
        return bitArray;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d",
                d.a[b], e, d_2);
    }

}
