package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

/**
 * Reads a square ECC200 symbol from its sampled modules: checks the finder, collects the
 * codewords, corrects them and decodes every encodation.
 */
public final class SymbolDecoder {
    private static final int C40 = 0;
    private static final int TEXT = 1;
    private static final int X12 = 2;

    private SymbolDecoder() {
    }

    /**
     * bits[column][row], row 0 at the top, the L finder along the left column and the bottom row.
     * Returns null for a size that is no square ECC200 size, a finder that does not fit, or
     * errors beyond correction.
     */
    public static String decode(boolean[][] bits) {
        int size = bits.length;
        int code = 0;
        while (code < 24 && ReedSolomon.symbolRows[code] != size) {
            code++;
        }
        if (code == 24 || bits[0].length != size) {
            return null;
        }
        // The finder and alignment patterns may hold a few misread modules, but not one in ten.
        int patterns = 0;
        int wrong = 0;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int p = ModuleMatrix.pattern(size, x, y);
                if (p >= 0) {
                    patterns++;
                    if (bits[x][y] != (p == 1)) {
                        wrong++;
                    }
                }
            }
        }
        if (wrong * 10 > patterns) {
            return null;
        }
        int total = ReedSolomon.totalLengths[code];
        int[] positions = ModuleMatrix.bitPositions(size);
        SemaBuffer words = new SemaBuffer(total);
        for (int k = 0; k < total * 8; k++) {
            if (bits[positions[k] / size][positions[k] % size]) {
                words.setChar(k >> 3, words.getChar(k >> 3) | 0x80 >> (k & 7));
            }
        }
        try {
            words = new ReedSolomon().correct(words, code);
        } catch (RuntimeException e) {
            return null;
        }
        int length = AugStream.capacity(code);
        int[] data = new int[length];
        for (int i = 0; i < length; i++) {
            data[i] = words.getChar(i);
        }
        return decodeData(data);
    }

    /** The square ECC200 size (10..144) nearest to a measured module count. */
    public static int nearestSquareSize(int modules) {
        int best = ReedSolomon.symbolRows[0];
        for (int i = 1; i < 24; i++) {
            int size = ReedSolomon.symbolRows[i];
            if (Math.abs(size - modules) < Math.abs(best - modules)) {
                best = size;
            }
        }
        return best;
    }

    private static String decodeData(int[] data) {
        StringBuffer out = new StringBuffer();
        String trailer = "";
        int p = 0;
        try {
            while (p < data.length) {
                int v = data[p++];
                if (v == 0 || v > 241) {
                    return null;
                } else if (v <= 128) {
                    out.append((char) (v - 1));
                } else if (v == 129) {
                    break;
                } else if (v <= 229) {
                    out.append((char) ('0' + (v - 130) / 10)).append((char) ('0' + (v - 130) % 10));
                } else if (v == 230 || v == 238 || v == 239) {
                    p = decodeTriples(data, p, out, v == 230 ? C40 : v == 239 ? TEXT : X12);
                } else if (v == 231) {
                    p = decodeBase256(data, p, out);
                } else if (v == 232) {
                    fnc1(out);
                } else if (v == 233) {
                    p += 3; // structured append: sequence and file id
                } else if (v == 235) {
                    out.append((char) (data[p++] + 127));
                } else if (v == 236 || v == 237) {
                    out.append(v == 236 ? "[)>\u001E05\u001D" : "[)>\u001E06\u001D");
                    trailer = "\u001E\u0004";
                } else if (v == 240) {
                    p = decodeEdifact(data, p, out);
                } else if (v == 241) {
                    // ECI designator: one to three codewords
                    int first = data[p++];
                    p += first < 128 ? 0 : first < 192 ? 1 : 2;
                } // 234, reader programming, carries no text
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return out.append(trailer).toString();
    }

    /** FNC1 leading the data marks the format; anywhere else it stands for GS. */
    private static void fnc1(StringBuffer out) {
        if (out.length() > 0) {
            out.append('\u001D');
        }
    }

    /** C40, Text and X12: three values in each pair of codewords, until 254 or fewer than two. */
    private static int decodeTriples(int[] data, int p, StringBuffer out, int mode) {
        int shift = 0;
        int upper = 0;
        while (p + 1 < data.length && data[p] != 254) {
            int packed = data[p] * 256 + data[p + 1] - 1;
            p += 2;
            for (int i = 1600; i > 0; i /= 40) {
                int v = packed / i % 40;
                if (shift == 0 && mode != X12 && v < 3) {
                    shift = v + 1;
                    continue;
                }
                int ch = -1;
                if (shift == 1) {
                    ch = v;
                } else if (shift == 2) {
                    if (v < 27) {
                        ch = v < 15 ? '!' + v : v < 22 ? ':' + v - 15 : '[' + v - 22;
                    } else if (v == 27) {
                        fnc1(out);
                    } else if (v == 30) {
                        upper = 128;
                    }
                } else if (shift == 3) {
                    ch = mode == C40 ? 96 + v : v == 0 ? '`' : v < 27 ? 'A' + v - 1 : '{' + v - 27;
                } else if (v < 3) {
                    ch = v == 0 ? 13 : v == 1 ? '*' : '>';
                } else {
                    ch = v == 3 ? ' ' : v < 14 ? '0' + v - 4 : (mode == TEXT ? 'a' : 'A') + v - 14;
                }
                shift = 0;
                if (ch >= 0) {
                    out.append((char) (ch + upper));
                    upper = 0;
                }
            }
        }
        return p < data.length && data[p] == 254 ? p + 1 : p;
    }

    /** EDIFACT: four 6-bit values in each three codewords, until the unlatch value 31. */
    private static int decodeEdifact(int[] data, int p, StringBuffer out) {
        while (p + 2 < data.length) {
            int packed = data[p] << 16 | data[p + 1] << 8 | data[p + 2];
            for (int i = 0; i < 4; i++) {
                int v = packed >> 18 - 6 * i & 63;
                if (v == 31) {
                    return p + (6 * i + 13) / 8;
                }
                out.append((char) (v < 32 ? v + 64 : v));
            }
            p += 3;
        }
        return p;
    }

    /** Base 256: a length field, then bytes, all randomised by their 1-based position. */
    private static int decodeBase256(int[] data, int p, StringBuffer out) {
        int length = unrandomise(data, p++);
        if (length == 0) {
            length = data.length - p;
        } else if (length > 249) {
            length = 250 * (length - 249) + unrandomise(data, p++);
        }
        for (int end = p + length; p < end; p++) {
            out.append((char) unrandomise(data, p));
        }
        return p;
    }

    private static int unrandomise(int[] data, int i) {
        return (data[i] - (149 * (i + 1)) % 255 - 1) & 0xff;
    }
}
