package org.zenrerel.dmcodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.zenrerel.util.SemaBuffer;

public class DmCodecTest {
    private static final String URL = "http://zenrerel.org/history?id=4242";
    // Module grids written by dmtxwrite -d 1, row by row from the top, one bit per module, as hex.
    private static final String URL_ASCII = "aaaaaab73ad5e0e2d8deba4bc71fe8f3b38386440ccbcd719576e4beab57c006f4ec81bdd1f71ceab383ce969eabc32bd99488a05e9fefae3cdd4ec385af88ebbbd5f66462ffffff";
    private static final String LONG_URL = "https://zenrerel.org/history/view?entry=aaa-0/bbb-1/ccc-2/ddd-3/eee-4/fff-5/ggg-6/hhh-7/iii-8/jjj-9/aaa-10/";
    private static final String LONG_URL_ASCII = "aaaaaaaaaab72e380d83e4c74910b8dceafa1681c98b4f6374faeaba0c1b9d7e6f8956cfc7d8f3ab9119ad455cbb233e8ab9f5f5c9d464baaeda2a8781850f5348b2fb382e31c6742d85f8a884b83421b958cf4116b603189c91e562cd5f18ffffffffffaaaaaaaaaac82cfa6fafc5514d0670aba2783345b47d0de1f0cb89be29b3b1f6c874d4ae0499e19bc3e24b43a4ba0d5fec4f8da12c7838b1c17f0a5bb509eb01c6ce6f1854f996ba8fb776a37cba2799d5cecce77482869f3237b59b8ef7c4ffffffffff";
    private static final String[] ENCODATIONS = {
        "H\u00e9,\tWorld", "aaaab72e18eacaeb6f946b20b17e229a8db9c4972fb83c061a07bfa92536bb9e34534ce3a03e3ffff",
        "hello {WORLD}~", "aaaab2893882dba37fc85d34be782bcb8c1fe52827689c32221275a79aa79098f43a0a0d9688bffff",
        "AB\r*12>C 9", "aaaa917b3e24dfcf32229bdda1c78fd35efba2227990cbfff",
        // EDIFACT ending with one codeword left for ASCII, then with the unlatch value
        "EDI:1/2.A", "aaaa2e1ad73053bcb2ed1a5d2f87c19b161c19b7aba21bfff",
        "EDI:1/2.A", "aaaa8b85ad36c11fbc86bed7a71eb339c1cae7dfe15a83efba10a275a85affff",
        "b\u00e9\u0000z", "aaaa317ec722d9b803e71a36253fa9b32e7b3eba099713fff",
        // Text encodation forced into 32x32, four data regions
        "http://zenrerel.org/h?id=7", "aaaaaaaacb43882f96deac008fa1e9c5c0388bdecd21bc25c554da9ed375cb2fd74ae734d4fb9c0fd974d2ccb0efb73fe1429b9cc615f50f928ec906ffffffffaaaaaaaab181ac63a0f0d2aae7c9ce9dff1ecba4e5bfb279d9b0e364aac9a57d9b82db629dcbbb99e2fede82997ddcf5e26cfd488f6f8ee5c6689668ffffffff"
    };

    private static SemaBuffer symbol(SemaBuffer data) {
        AugStream aug = new AugStream(data);
        aug.augment();
        return new ModuleMatrix(aug.augmentedBuffer()).decoratedMatrix();
    }

    private static SemaBuffer words(int[] values) {
        SemaBuffer buffer = new SemaBuffer(values.length);
        for (int i = 0; i < values.length; i++) {
            buffer.setChar(i, values[i]);
        }
        return buffer;
    }

    private static int[] ints(SemaBuffer buffer, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.getChar(i);
        }
        return values;
    }

    private static boolean[][] bits(SemaBuffer matrix) {
        int size = (int) Math.sqrt(matrix.length());
        boolean[][] bits = new boolean[size][size];
        for (int i = 0; i < matrix.length(); i++) {
            bits[i / size][i % size] = matrix.getChar(i) == 1;
        }
        return bits;
    }

    private static boolean[][] grid(String hex) {
        int size = (int) Math.sqrt(hex.length() * 4);
        boolean[][] bits = new boolean[size][size];
        for (int i = 0; i < size * size; i++) {
            bits[i % size][i / size] = (Character.digit(hex.charAt(i / 4), 16) << (i % 4) & 8) != 0;
        }
        return bits;
    }

    private static void flip(boolean[][] bits, int codeword) {
        int[] positions = ModuleMatrix.bitPositions(bits.length);
        for (int b = 0; b < 8; b++) {
            int p = positions[codeword * 8 + b];
            bits[p / bits.length][p % bits.length] ^= true;
        }
    }

    @Test
    public void historyBarcodeMatchesDmtxwriteAndReadsBack() {
        // 24x24: the second corner shape and the fixed pattern in the four unused modules
        boolean[][] bits = bits(symbol(new MsgStream(URL).messageBuffer()));
        assertArrayEquals(grid(URL_ASCII), bits);
        assertEquals(URL, SymbolDecoder.decode(bits));
    }

    @Test
    public void multiRegionSymbolMatchesDmtxwriteAndReadsBack() {
        // 40x40: four data regions and the first corner shape
        boolean[][] bits = bits(symbol(new MsgStream(LONG_URL).messageBuffer()));
        assertArrayEquals(grid(LONG_URL_ASCII), bits);
        assertEquals(LONG_URL, SymbolDecoder.decode(bits));
    }

    @Test
    public void asciiDataCodewordsAndPadding() {
        assertArrayEquals(new int[] {98, 142, 99, 235, 106}, ints(new MsgStream("a12b\u00e9").messageBuffer(), 5));
        AugStream aug = new AugStream(new MsgStream("A").messageBuffer());
        aug.augment();
        // 129 first, then the pad randomised for position 3
        assertArrayEquals(new int[] {66, 129, 70}, ints(aug.augmentedBuffer(), 3));
    }

    @Test
    public void smallestSquareSymbolHoldsTheData() {
        assertEquals(10 * 10, symbol(new MsgStream("abc").messageBuffer()).length());
        assertEquals(12 * 12, symbol(new MsgStream("abcd").messageBuffer()).length());
    }

    @Test
    public void decodesEachEncodationFromDmtxwrite() {
        for (int i = 0; i < ENCODATIONS.length; i += 2) {
            assertEquals(ENCODATIONS[i], SymbolDecoder.decode(grid(ENCODATIONS[i + 1])));
        }
    }

    @Test
    public void decodesFunctionCodewordsUpperShiftAndLongBase256() {
        assertEquals("[)>\u001E06\u001DA\u001E\u0004", SymbolDecoder.decode(bits(symbol(words(new int[] {237, 66})))));
        assertEquals("A\u001DB", SymbolDecoder.decode(bits(symbol(words(new int[] {233, 1, 2, 3, 232, 66, 232, 67})))));
        assertEquals("\u00e9A", SymbolDecoder.decode(bits(symbol(words(new int[] {234, 235, 106, 241, 27, 66})))));
        // Base 256 with the length 0 (to the end of the symbol), then with a two-codeword length
        // field, 300 = 250 * (250 - 249) + 50; each codeword randomised by its position
        assertEquals("A", SymbolDecoder.decode(bits(symbol(words(new int[] {231, 44, 2})))));
        int[] data = new int[303];
        data[0] = 231;
        StringBuffer expected = new StringBuffer();
        for (int i = 1; i < 303; i++) {
            int value = i == 1 ? 250 : i == 2 ? 50 : i;
            data[i] = (value + (149 * (i + 1)) % 255 + 1) & 0xff;
            if (i > 2) {
                expected.append((char) (i & 0xff));
            }
        }
        assertEquals(expected.toString(), SymbolDecoder.decode(bits(symbol(words(data)))));
    }

    @Test
    public void correctsUpToHalfTheParityOfEachBlock() {
        StringBuffer text = new StringBuffer();
        while (text.length() < 190) {
            text.append("Zenrerel ");
        }
        // 52x52: two interleaved blocks of 102 data and 42 parity codewords
        boolean[][] bits = bits(symbol(new MsgStream(text.toString()).messageBuffer()));
        // codeword k * 7 alternates between the blocks: 21 errors in each
        for (int k = 0; k < 42; k++) {
            flip(bits, k * 7);
        }
        assertEquals(text.toString(), SymbolDecoder.decode(bits));
        flip(bits, 2); // a 22nd error in the first block
        assertFalse(text.toString().equals(SymbolDecoder.decode(bits)));
    }

    @Test
    public void readsOnOneThreadWhileDrawingOnAnother() throws Exception {
        final boolean[][] damaged = bits(symbol(new MsgStream(URL).messageBuffer()));
        for (int k = 0; k < 5; k++) {
            flip(damaged, k * 7);
        }
        final boolean[][] expected = grid(URL_ASCII);
        final int[] wrong = new int[2];
        Thread drawer = new Thread() {
            public void run() {
                for (int i = 0; i < 3000; i++) {
                    if (!java.util.Arrays.deepEquals(expected, bits(symbol(new MsgStream(URL).messageBuffer())))) {
                        wrong[0]++;
                    }
                }
            }
        };
        drawer.start();
        for (int i = 0; i < 3000; i++) {
            if (!URL.equals(SymbolDecoder.decode(damaged))) {
                wrong[1]++;
            }
        }
        drawer.join();
        assertArrayEquals(new int[] {0, 0}, wrong);
    }

    @Test
    public void rejectsOtherSizesAndMissingFinderAndSnapsSizes() {
        boolean[][] odd = new boolean[11][11];
        for (int i = 0; i < 121; i++) {
            odd[i / 11][i % 11] = ModuleMatrix.pattern(11, i / 11, i % 11) == 1;
        }
        assertNull(SymbolDecoder.decode(odd));
        boolean[][] bits = bits(symbol(new MsgStream(URL).messageBuffer()));
        for (int i = 0; i < 24; i++) {
            bits[0][i] = false;
            bits[i][23] = false;
        }
        assertNull(SymbolDecoder.decode(bits));
        assertEquals(10, SymbolDecoder.nearestSquareSize(3));
        assertEquals(52, SymbolDecoder.nearestSquareSize(57));
        assertEquals(64, SymbolDecoder.nearestSquareSize(60));
        assertEquals(144, SymbolDecoder.nearestSquareSize(170));
    }
}
