package com.evvinia.clamp;

import com.evvinia.clamp.filters.BlurFilter;
import com.evvinia.clamp.filters.DropShadowFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverlayLayerTest {

    /** An image layer of one colour, 4x4. */
    private static OverlayLayer block(Color color, int opacity, int z) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, color.getRGB());
        }
        File file = Files.createTempFile("block", ".png").toFile();
        ImageIO.write(image, "png", file);
        return new OverlayLayer(file.toString(), opacity, z, 25, z);
    }

    /** R,G,B,A of a pixel of rendered bytes, as one int. */
    private static int rgba(byte[] bytes, int width, int x, int y) {
        return ByteBuffer.wrap(bytes).getInt((y * width + x) * 4);
    }

    @Test
    void renderGivesRgbaBytesOfTheChildrenInAscendingZAtTheZoom() throws Exception {
        OverlayLayer root = new OverlayLayer(0, 0, 8, 4, 100, -3, 25, 0);
        root.addLayer(block(Color.blue, 50, 2), 2, 0);
        root.addLayer(block(Color.red, 100, 1), 0, 0);
        root.addLayer(new OverlayLayer("/no/such.png", 100, 3, 25, 3), 6, 2);
        byte[] bytes = root.render(1);
        assertEquals(8 * 4 * 4, bytes.length);
        assertEquals(0xFF0000FF, rgba(bytes, 8, 0, 0));
        int mixed = rgba(bytes, 8, 3, 3);
        assertEquals(0xFF, mixed & 0xFF);
        assertEquals(0x80, mixed >>> 24, 2);
        assertEquals(0x80, mixed >> 8 & 0xFF, 2);
        assertEquals(0x0000FF00, rgba(bytes, 8, 5, 0) & 0xFFFFFF00);
        assertEquals(0x80, rgba(bytes, 8, 5, 0) & 0xFF, 1);
        assertEquals(0, rgba(bytes, 8, 7, 3));
        assertEquals(4 * 2 * 4, root.render(0.5).length);
    }

    @Test
    void fadeStartsInItsFirstStateAndHoldsTheLastWithoutLoop() throws Exception {
        OverlayLayer root = new OverlayLayer(0, 0, 4, 4, 100, -3, 25, 0);
        OverlayLayer red = block(Color.red, 100, 1);
        red.addFade(0, 100, 4);
        root.addLayer(red, 0, 0);
        assertEquals(0, rgba(root.render(1), 4, 0, 0) & 0xFF);
        assertTrue(root.step());
        assertTrue(root.step());
        assertEquals(0x80, rgba(root.render(1), 4, 0, 0) & 0xFF, 1);
        root.step();
        root.step();
        assertFalse(root.step());
        assertEquals(0xFF, rgba(root.render(1), 4, 0, 0) & 0xFF);
    }

    @Test
    void moveStartsOverWhenLooped() throws Exception {
        OverlayLayer root = new OverlayLayer(0, 0, 8, 4, 100, -3, 25, 0);
        OverlayLayer red = block(Color.red, 100, 1);
        red.addMove(0, 0, 4, 0, 2);
        red.addDelay(1);
        red.setLoop(true);
        root.addLayer(red, 7, 3);
        assertEquals(0, red.getX(1));
        root.step();
        assertEquals(2, red.getX(1));
        root.step();
        assertEquals(4, red.getX(2) / 2);
        assertFalse(root.step());
        assertTrue(root.step());
        assertEquals(2, red.getX(1));
    }

    @Test
    void clockAndCountdownReportChangesOfTheirText() throws Exception {
        OverlayLayer root = new OverlayLayer(0, 0, 40, 20, 100, -3, 2, 0);
        OverlayLayer countdown = new OverlayLayer(2, 10, "SansSerif", 0, Color.white, 20, 12, 100, 1, 0);
        root.addLayer(countdown, 0, 0);
        boolean[] changes = new boolean[6];
        for (int i = 0; i < changes.length; i++) {
            changes[i] = root.step();
        }
        assertEquals("[false, true, false, true, false, false]", java.util.Arrays.toString(changes));

        OverlayLayer year = new OverlayLayer(new SimpleDateFormat("yyyy"), 10, "SansSerif", 0, Color.white, 20, 12, 100, 2, 0);
        OverlayLayer millis = new OverlayLayer(new SimpleDateFormat("HH:mm:ss.SSS"), 10, "SansSerif", 0, Color.white, 20, 12, 100, 3, 0);
        assertFalse(year.step());
        Thread.sleep(5);
        assertTrue(millis.step());
    }

    @Test
    void blurAndDropShadow() {
        BufferedImage dot = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
        dot.setRGB(4, 4, Color.white.getRGB());
        assertSame(dot, new BlurFilter(0).filter(dot, null));
        BufferedImage blurred = new BlurFilter(1).filter(dot, null);
        assertEquals(255 / 9, blurred.getRGB(3, 3) >>> 24, 2);
        assertEquals(0, blurred.getRGB(2, 2) >>> 24);

        BufferedImage shadowed = new DropShadowFilter(0, 2, 2, 1f).filter(dot, null);
        assertEquals(0xFFFFFFFF, shadowed.getRGB(4, 4));
        assertEquals(0xFF000000, shadowed.getRGB(6, 6));
        assertEquals(0, shadowed.getRGB(5, 5));
    }
}
