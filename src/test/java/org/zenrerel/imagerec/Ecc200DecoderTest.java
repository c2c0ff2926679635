package org.zenrerel.imagerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class Ecc200DecoderTest {

    /**
     * Feeds a picture to the decoder as CameraCanvas.decodeImage does: every step-th pixel of
     * every step-th row, green channel. Each run of the demo callback counts in located[0].
     */
    private static String decode(BufferedImage image, final int[] located) {
        int width = image.getWidth(), height = image.getHeight();
        int step = Math.max(1, (Math.min(width, height) + 120) / 240);
        int scaledWidth = (width - 1) / step + 1, scaledHeight = (height - 1) / step + 1;
        short[] grey = new short[scaledWidth * scaledHeight];
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
                grey[y * scaledWidth + x] = (short) (image.getRGB(x * step, y * step) >>> 8 & 0xff);
            }
        }
        Ecc200Decoder decoder = new Ecc200Decoder();
        decoder.setParams(grey, scaledWidth, scaledHeight, false);
        decoder.setDemoCallback(new Runnable() {
            public void run() {
                located[0]++;
            }
        });
        return decoder.decode();
    }

    private static BufferedImage load(String name) throws IOException {
        return ImageIO.read(Ecc200DecoderTest.class.getResource(name));
    }

    /** 320x240 frames, read at full size: turned by 30 degrees, and skewed in perspective. */
    @Test
    public void readsTurnedAndSkewedSymbols() throws IOException {
        int[] located = new int[1];
        assertEquals("http://example.com/a", decode(load("turned.png"), located));
        assertEquals(1, located[0]);
        assertEquals("SKEWED BY A HAND HELD CAMERA", decode(load("skewed.png"), new int[1]));
    }

    /** A 64x64 symbol (four data regions) on a 640x480 frame, halved to 2.5-pixel modules. */
    @Test
    public void readsMultiRegionSymbolFromHalvedFrame() throws IOException {
        assertEquals("Four data regions, 64x64 modules", decode(load("multi.png"), new int[1]));
    }

    /** Text, shapes and a checkerboard, but no symbol. */
    @Test
    public void returnsNullWithoutSymbol() {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.BLACK);
        g.setFont(new Font("SansSerif", Font.BOLD, 22));
        g.drawString("No code in here", 20, 36);
        g.fillRect(20, 70, 60, 40);
        g.fillOval(30, 140, 70, 70);
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 12; j++) {
                if ((i + j) % 2 == 0) {
                    g.fillRect(150 + 6 * i, 80 + 6 * j, 6, 6);
                }
            }
        }
        assertNull(decode(image, new int[1]));
    }
}
