package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

/**
 * The data codewords of a message in ECC200 ASCII encodation: a digit pair becomes one codeword
 * 130..229, a character up to 127 its value + 1, and one from 128 to 255 the upper shift 235
 * followed by value - 127. Characters above 255 are sent as '?'.
 */
public final class MsgStream {
    private final SemaBuffer buffer;

    public MsgStream(String message) {
        int length = message.length();
        int[] words = new int[2 * length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            char ch = message.charAt(i);
            char next = i + 1 < length ? message.charAt(i + 1) : 0;
            if (ch >= '0' && ch <= '9' && next >= '0' && next <= '9') {
                words[count++] = 130 + (ch - '0') * 10 + (next - '0');
                i++;
                continue;
            }
            if (ch > 255) {
                ch = '?';
            }
            if (ch > 127) {
                words[count++] = 235;
                ch -= 128;
            }
            words[count++] = ch + 1;
        }
        buffer = new SemaBuffer(count);
        for (int i = 0; i < count; i++) {
            buffer.setChar(i, words[i]);
        }
    }

    public SemaBuffer messageBuffer() {
        return buffer;
    }
}
