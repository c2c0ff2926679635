package org.zenrerel.dmcodec;

public final class SymbolDecoder {
    public static String decode(boolean[][] bits) {
        return null;
    }

    public static int nearestSquareSize(int modules) {
        return modules;
    }
}
