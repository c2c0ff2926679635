package org.zenrerel.imagerec;

public final class Ecc200Decoder {
    public void setParams(short[] grey, int width, int height, boolean flag) {
    }

    public void setDemoCallback(Runnable callback) {
    }

    public String decode() {
        return null;
    }

    static int pixelAt(int x, int y) {
        return 0;
    }
}
