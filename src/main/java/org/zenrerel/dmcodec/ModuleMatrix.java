package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

/**
 * Lays codewords out as the modules of a square ECC200 symbol: index x * size + y, x the column,
 * y the row from the top, 1 dark and 0 light. SymbolDecoder reads with the same routines.
 */
public final class ModuleMatrix {
    // Bit 1 (the most significant) to bit 8 of a codeword, as row and column offsets: first the
    // utah shape, relative to its bottom-right module, then the two corner shapes that square
    // symbols meet, where a negative offset counts from the end of the mapping matrix.
    private static final int[] SHAPES = {
        -2, -2, -2, -1, -1, -2, -1, -1, -1, 0, 0, -2, 0, -1, 0, 0,
        -1, 0, -1, 1, -1, 2, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1,
        -3, 0, -2, 0, -1, 0, 0, -4, 0, -3, 0, -2, 0, -1, 1, -1
    };

    private final SemaBuffer codewords;

    public ModuleMatrix(SemaBuffer codewords) {
        this.codewords = codewords;
    }

    public SemaBuffer decoratedMatrix() {
        int total = codewords.length();
        int size = ReedSolomon.symbolRows[ReedSolomon.totalLengthIndex(total)];
        SemaBuffer matrix = new SemaBuffer(size * size);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (pattern(size, x, y) == 1) {
                    matrix.setChar(x * size + y, 1);
                }
            }
        }
        int[] positions = bitPositions(size);
        for (int k = 0; k < total * 8; k++) {
            if ((codewords.getChar(k >> 3) << (k & 7) & 0x80) != 0) {
                matrix.setChar(positions[k], 1);
            }
        }
        // Four modules left over in the bottom-right corner get a fixed pattern.
        int n = size - 2 * regions(size);
        if (n * n > total * 8) {
            matrix.setChar(symbolIndex(size, n - 1, n - 1), 1);
            matrix.setChar(symbolIndex(size, n - 2, n - 2), 1);
        }
        return matrix;
    }

    /** Data regions along one side. */
    private static int regions(int size) {
        return size <= 26 ? 1 : size <= 52 ? 2 : size <= 104 ? 4 : 6;
    }

    /**
     * The finder and alignment pattern at column x, row y: 1 dark, 0 light, -1 a data module.
     * Each region has a solid left column and bottom row, and alternating top row and right column.
     */
    static int pattern(int size, int x, int y) {
        int block = size / regions(size);
        x %= block;
        y %= block;
        if (x == 0 || y == block - 1) {
            return 1;
        }
        if (y == 0) {
            return 1 - (x & 1);
        }
        return x == block - 1 ? y & 1 : -1;
    }

    /** Symbol index of row r, column c of the mapping matrix (the data regions put together). */
    private static int symbolIndex(int size, int r, int c) {
        int inner = size / regions(size) - 2;
        return (c + 2 * (c / inner) + 1) * size + r + 2 * (r / inner) + 1;
    }

    /**
     * The standard ECC200 placement: for bit b (0 the most significant) of codeword k, entry
     * k * 8 + b is the symbol index of its module.
     */
    static int[] bitPositions(int size) {
        int n = size - 2 * regions(size);
        int[] positions = new int[n * n / 8 * 8];
        boolean[] used = new boolean[n * n];
        int k = 0;
        int row = 4;
        int col = 0;
        do {
            if (col == 0 && (row == n || row == n - 2 && n % 4 != 0)) {
                place(positions, used, size, n, k++, row == n ? 1 : 2, 0, 0);
            }
            // sweep up and right, then down and left
            do {
                if (row < n && col >= 0 && !used[row * n + col]) {
                    place(positions, used, size, n, k++, 0, row, col);
                }
                row -= 2;
                col += 2;
            } while (row >= 0 && col < n);
            row++;
            col += 3;
            do {
                if (row >= 0 && col < n && !used[row * n + col]) {
                    place(positions, used, size, n, k++, 0, row, col);
                }
                row += 2;
                col -= 2;
            } while (row < n && col >= 0);
            row += 3;
            col++;
        } while (row < n || col < n);
        return positions;
    }

    private static void place(int[] positions, boolean[] used, int size, int n, int k, int shape,
            int row, int col) {
        for (int b = 0; b < 8; b++) {
            int r = SHAPES[shape * 16 + 2 * b];
            int c = SHAPES[shape * 16 + 2 * b + 1];
            if (shape == 0) {
                r += row;
                c += col;
                // the utah shape wraps around the mapping matrix edges
                if (r < 0) {
                    r += n;
                    c += 4 - (n + 4) % 8;
                }
                if (c < 0) {
                    c += n;
                    r += 4 - (n + 4) % 8;
                }
            } else {
                r = r < 0 ? r + n : r;
                c = c < 0 ? c + n : c;
            }
            used[r * n + c] = true;
            positions[k * 8 + b] = symbolIndex(size, r, c);
        }
    }
}
