package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

/**
 * Fits data codewords into the smallest square ECC200 symbol that holds them, pads the free
 * capacity and appends the Reed-Solomon parity.
 */
public final class AugStream {
    private final SemaBuffer message;
    private SemaBuffer augmented;

    public AugStream(SemaBuffer message) {
        this.message = message;
    }

    public void augment() {
        int length = message.length();
        int code = 0;
        while (capacity(code) < length) {
            if (++code > 23) {
                throw new IllegalArgumentException("message too long");
            }
        }
        int[] words = new int[ReedSolomon.totalLengths[code]];
        for (int i = 0; i < length; i++) {
            words[i] = message.getChar(i);
        }
        // The first pad is 129; later ones are randomised by their 1-based position p.
        for (int i = length; i < capacity(code); i++) {
            int pad = 130 + (149 * (i + 1)) % 253;
            words[i] = i == length ? 129 : (pad <= 254 ? pad : pad - 254);
        }
        ReedSolomon.encodeParity(words, code);
        augmented = new SemaBuffer(words.length);
        for (int i = 0; i < words.length; i++) {
            augmented.setChar(i, words[i]);
        }
    }

    public SemaBuffer augmentedBuffer() {
        return augmented;
    }

    /** Data codewords of the symbol with this size code. */
    static int capacity(int code) {
        return ReedSolomon.totalLengths[code] - ReedSolomon.parityCounts[code] * ReedSolomon.columnCounts[code];
    }
}
