package com.google.zxing.aztec.encoder;

import com.google.zxing.common.BitArray;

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
    static final f INITIAL_STATE = new f(Token.EMPTY, HighLevelEncoder.MODE_UPPER, 0, 0);

    // The current mode of the encoding.
    private final int mode;
    // The list of tokens that we output.
    private final Token token;
    /**
     * 已统计过字节数
     */
    private final int binaryShiftByteCount;
    /**
     * 消耗的bit数
     */
    private final int bitCount;

    private f(Token token, int mode, int byteCount, int bitCount) {
        this.token = token;
        this.mode = mode;
        this.binaryShiftByteCount = byteCount;
        this.bitCount = bitCount;
    }

    int getMode() {
        return mode;
    }

    int getBinaryShiftByteCount() {
        return binaryShiftByteCount;
    }

    int getBitCount() {
        return bitCount;
    }

    /**
     * 进行模式切换，并写入一个值
     */
    f latchAndAppend(int newMode, int value) {
        int bitCount = this.bitCount;
        Token token = this.token;

        // Add the token that was needed to move to the next mode.
        if (newMode != this.mode) {
            // The table entry packs two values: the low 16 bits are written as the token value and
            // the high 16 bits give its width in bits.
            int latch = HighLevelEncoder.LATCH_TABLE[this.mode][newMode];
            token = token.add(latch & 0xffff, latch >> 16);
            bitCount += latch >> 16;
        }

        // Put in the actual value.
        int latch = newMode == HighLevelEncoder.MODE_DIGIT ? 4 : 5;
        token = token.add(value, latch);
        bitCount += latch;
        // The byte counter resets to 0 because a mode change always ends any pending byte run.
        return new f(token, newMode, 0, bitCount);
    }

    /**
     * 不切换模式，追加表中的切换码及一个5bit的值
     */
    f shiftAndAppend(int index, int length) {
        Token token = this.token;
        // 模式2时切换码占4bit，其他模式占5bit
        int latch = this.mode == HighLevelEncoder.MODE_DIGIT ? 4 : 5;
        int bitCount = this.bitCount;
        // The table code is written first, then the length as 5 bits, so each call adds 9 or 10
        // bits.
        token = token.add(HighLevelEncoder.SHIFT_TABLE[this.mode][index], latch).add(length, 5);
        bitCount += latch + 5;
        return new f(token, this.mode, 0, bitCount);
    }

    /**
     * 添加一个字节
     * @param index 当前字节的位置
     */
    f addBinaryShiftChar(int index) {
        Token token = this.token;
        int mode = this.mode;
        int bitCount = this.bitCount;
        // 模式4或2时需先切换到模式0
        if (this.mode == HighLevelEncoder.MODE_PUNCT || this.mode == HighLevelEncoder.MODE_DIGIT) {
            int latch = HighLevelEncoder.LATCH_TABLE[this.mode][HighLevelEncoder.MODE_UPPER];
            // 将切换码的低16位作为值、高16位作为bit数写入token
            token = token.add(latch & 0xffff, latch >> 16);
            // 累计bitCount
            bitCount += latch >> 16;
            // 设置新的模式
            mode = HighLevelEncoder.MODE_UPPER;
        }
        // Cost of the byte being added depends on how many are already pending. The 1st and 32nd
        // bytes cost 18 bits, the 63rd costs 9, and all others cost 8. For example, three bytes
        // add 18 + 8 + 8 = 34 bits.
        int deltaBitCount = (binaryShiftByteCount == 0 || binaryShiftByteCount == 31) ? 18 : (binaryShiftByteCount == 62) ? 9 : 8;
        f result = new f(token, mode, binaryShiftByteCount + 1, bitCount + deltaBitCount);
        // When the pending count reaches 2078, the run is closed so the counter never grows past
        // that value.
        if (result.binaryShiftByteCount == 2078) {
            // 累计字节数达到上限时，结束当前的字节序列
            result = result.endBinaryShift(index + 1);
        }
        return result;
    }

    /**
     * 结束当前的字节序列
     * @param index 结束位置
     */
    f endBinaryShift(int index) {
        // With no pending bytes there is nothing to close, so the same instance is returned.
        if (binaryShiftByteCount == 0) {
            return this;
        }
        // The run starts binaryShiftByteCount bytes before index, so the slice covers
        // text[index - binaryShiftByteCount, index).
        Token token = this.token.addBinaryShift(index - binaryShiftByteCount, this.binaryShiftByteCount);
        return new f(token, this.mode, 0, this.bitCount);
    }

    /**
     * 检测本状态是否比其他状态更优（内容编码所需占用的bit数更小或相等)
     */
    boolean isBetterThanOrEqualTo(f that) {
        /**
         * 加上当前模式切换状态码占用的bit数
         */
        int mySize = this.bitCount + (HighLevelEncoder.LATCH_TABLE[this.mode][that.mode] >> 16);
        // Ten bits are added when that state has an open byte run and this one has none or a
        // longer one, so the comparison is not symmetric.
        if (that.binaryShiftByteCount > 0 && (this.binaryShiftByteCount == 0 || this.binaryShiftByteCount > that.binaryShiftByteCount)) {
            mySize += 10;
        }
        return mySize <= that.bitCount;
    }

    BitArray toBitArray(byte[] text) {
        // Reverse the tokens, so that they are in the order that they should be output
        Deque<Token> symbols = new LinkedList<>();
        // Any open byte run is closed at the end of the text first, so its token is part of the
        // chain.
        f endState = endBinaryShift(text.length);
        // The chain links from the newest token back to the oldest, so each token is pushed to the
        // front to restore output order.
        for (Token token = endState.token; token != null; token = token.getPrevious()) {
            symbols.addFirst(token);
        }
        BitArray bitArray = new BitArray();
        // Add each token to the result.
        for (Token symbol : symbols) {
            symbol.appendTo(bitArray, text);
        }
        return bitArray;
    }

    @Override
    public String toString() {
        return String.format("%s bits=%d bytes=%d",
                HighLevelEncoder.MODE_NAMES[mode], bitCount, binaryShiftByteCount);
    }

}
