package org.zenrerel.util;

/**
 * A fixed-length buffer of int symbols: codewords, or the modules of a symbol.
 */
public final class SemaBuffer {

    private final int[] symbols;

    public SemaBuffer(int length) {
        symbols = new int[length];
    }

    public int length() {
        return symbols.length;
    }

    public int getChar(int index) {
        return symbols[index];
    }

    public void setChar(int index, int value) {
        symbols[index] = value;
    }
}
