package com.evvinia.clamp;

import com.evvinia.HostFixture;
import com.sun.net.httpserver.HttpServer;
import com.wowza.wms.transcoder.model.TranscoderStreamDestination;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static com.evvinia.HostFixture.at;
import static com.evvinia.HostFixture.await;
import static com.evvinia.HostFixture.rgb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenderingTest {

    private static final int GREY = 0x808080;
    private static final int RED = 0xFF0000;

    private static String image(Path file, String more) {
        return "{\"image\":\"" + file + "\",\"start\":\"" + at(-1) + "\",\"end\":\"" + at(60) + "\"," + more + "}";
    }

    /** Pixels of the rectangle that pass the test. */
    private static int count(BufferedImage picture, int x0, int y0, int x1, int y1, IntPredicate test) {
        int found = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                found += test.test(rgb(picture, x, y)) ? 1 : 0;
            }
        }
        return found;
    }

    /** The first column of the row, from the left, that is red. */
    private static int redFrom(BufferedImage picture, int y) {
        for (int x = 0; x < picture.getWidth(); x++) {
            if (rgb(picture, x, y) == RED) {
                return x;
            }
        }
        return -1;
    }

    private static void frames(HostFixture fixture, int count) {
        for (int i = 0; i < count; i++) {
            fixture.host.frame("cam1");
        }
    }

    @ParameterizedTest
    @CsvSource({"true, false, 000000", "true, true, ffffff", "false, false, "})
    void calibrationGrid(boolean calibrate, boolean inverse, String colour) throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.calibrate=" + calibrate, "clamp.calibrate.inverse=" + inverse).start()) {
            fixture.host.open("cam1", 1280, 720, 25);
            frames(fixture, 1);
            BufferedImage picture = fixture.host.sourcePicture("cam1");
            if (calibrate) {
                int expected = Integer.parseInt(colour, 16);
                assertTrue(count(picture, 3, 110, 600, 170, rgb -> rgb == expected) > 200, "status lines");
                assertTrue(count(picture, 50, 0, 75, 12, rgb -> rgb == expected) > 0, "label 50;0");
                assertTrue(count(picture, 1250, 700, 1280, 712, rgb -> rgb == expected) > 0, "label 1250;700");
            } else {
                assertEquals(0, count(picture, 0, 0, 1280, 720, rgb -> rgb != GREY));
            }
        }
    }

    @Test
    void captionsOnTheSourceVideo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/all.txt", "clamp.image.cache=<home>/cache")) {
            byte[] green = Files.readAllBytes(fixture.image("green.png", 30, 20, Color.green));
            server.createContext("/green.png", exchange -> {
                exchange.sendResponseHeaders(200, green.length);
                exchange.getResponseBody().write(green);
                exchange.close();
            });
            AtomicInteger lateRequests = new AtomicInteger();
            server.createContext("/late.png", exchange -> {
                boolean uploaded = lateRequests.incrementAndGet() > 1;
                exchange.sendResponseHeaders(uploaded ? 200 : 404, uploaded ? green.length : -1);
                exchange.getResponseBody().write(uploaded ? green : new byte[0]);
                exchange.close();
            });
            server.start();
            fixture.caption(image(fixture.image("blue.png", 40, 40, Color.blue), "\"position\":{\"x\":120,\"y\":120,\"z\":2}"));
            fixture.caption(image(fixture.image("red.png", 40, 40, Color.red), "\"position\":{\"x\":100,\"y\":100,\"z\":1}"));
            fixture.caption("{\"image\":\"http://localhost:" + server.getAddress().getPort() + "/green.png\",\"start\":\""
                + at(2) + "\",\"duration\":60,\"position\":{\"x\":300,\"y\":100}}");
            fixture.caption("{\"text\":\"Breaking\",\"start\":\"" + at(-1) + "\",\"duration\":5,\"opacity\":50,"
                + "\"position\":{\"x\":0.5,\"y\":0.5,\"anchor\":\"center-center\"},\"style\":{\"size\":60,\"color\":\"red\"},"
                + "\"shadow\":{\"radius\":0,\"offsetX\":4,\"offsetY\":4,\"opacity\":1}}");
            fixture.start().host.open("cam1", 1280, 720, 25);
            await(() -> fixture.controller().getActiveInstructions().size() == 4);
            frames(fixture, 1);
            BufferedImage picture = fixture.host.sourcePicture("cam1");
            assertEquals(RED, rgb(picture, 105, 105));
            assertEquals(0x0000FF, rgb(picture, 130, 130));
            assertEquals(0x00FF00, rgb(picture, 329, 119));
            assertEquals(GREY, rgb(picture, 330, 119));
            assertTrue(Files.size(fixture.home.resolve("cache").toFile().listFiles()[0].toPath()) > 0);
            assertTrue(count(picture, 540, 320, 740, 400, rgb -> (rgb >> 16) - (rgb >> 8 & 0xFF) > 100) > 50, "red text");
            assertEquals(0, count(picture, 540, 320, 740, 400, rgb -> rgb == RED), "at half opacity");
            assertTrue(count(picture, 540, 320, 740, 400, rgb -> (rgb & 0xFF) < 100 && (rgb >> 16) < 100) > 20, "shadow");

            await(() -> fixture.controller().getActiveInstructions().size() == 3);
            frames(fixture, 1);
            assertEquals(0, count(fixture.host.sourcePicture("cam1"), 540, 320, 740, 400, rgb -> rgb != GREY), "gone at its end");

            String late = "http://localhost:" + server.getAddress().getPort() + "/late.png";
            fixture.caption("{\"image\":\"" + late + "\",\"start\":\"" + at(30) + "\",\"duration\":60}");
            await(() -> lateRequests.get() == 1);
            fixture.caption("{\"image\":\"" + late + "\",\"start\":\"" + at(2) + "\",\"duration\":60,\"position\":{\"x\":500,\"y\":100}}");
            await(() -> fixture.controller().getActiveInstructions().size() == 4);
            frames(fixture, 1);
            assertEquals(0x00FF00, rgb(fixture.host.sourcePicture("cam1"), 505, 105), "a failed download is fetched again");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void transitions() throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/all.txt")) {
            String red = fixture.image("red.png", 40, 40, Color.red).toString();
            fixture.caption(image(Path.of(red), "\"duration\":4,\"position\":{\"x\":100,\"y\":100},"
                + "\"transitionIn\":{\"type\":\"fade\",\"duration\":1},\"transitionOut\":{\"type\":\"fade\",\"duration\":1}"));
            fixture.caption(image(Path.of(red), "\"position\":{\"y\":300},\"transitionIn\":{\"type\":\"ticker\",\"speed\":8}"));
            fixture.caption(image(Path.of(red), "\"position\":{\"y\":400},\"transitionIn\":{\"type\":\"ticker-rtl\",\"duration\":2,\"delay\":1}"));
            fixture.caption(image(Path.of(red), "\"duration\":4,\"position\":{\"x\":100,\"y\":500},"
                + "\"transitionIn\":{\"type\":\"scroll\",\"duration\":1},\"transitionOut\":{\"type\":\"scroll\",\"duration\":1}"));
            fixture.start().host.open("cam1", 1280, 720, 25);
            await(() -> fixture.controller().getActiveInstructions().size() == 4);

            frames(fixture, 1);
            BufferedImage picture = fixture.host.sourcePicture("cam1");
            assertEquals(0x857B7B, rgb(picture, 120, 120), "fade in starts");
            assertEquals(1280 - 8, redFrom(picture, 320), "ticker by speed");
            frames(fixture, 12);
            picture = fixture.host.sourcePicture("cam1");
            assertEquals(0xC23D3D, rgb(picture, 120, 120), "halfway in");
            assertEquals(1280 - 13 * 8, redFrom(picture, 320));
            frames(fixture, 12);
            picture = fixture.host.sourcePicture("cam1");
            assertEquals(RED, rgb(picture, 120, 120), "faded in");
            assertEquals(-40 + (1280 + 40 + 660) / 2, redFrom(picture, 420), "ticker-rtl by duration, halfway with a delay of 660 px");
            assertEquals(100, redFrom(picture, 520), "scrolled in");
            frames(fixture, 50);
            picture = fixture.host.sourcePicture("cam1");
            assertEquals(RED, rgb(picture, 120, 120), "held");
            assertEquals(100, redFrom(picture, 520), "paused");
            frames(fixture, 13);
            picture = fixture.host.sourcePicture("cam1");
            assertEquals(0xBD4343, rgb(picture, 120, 120), "halfway out");
            assertEquals(27, redFrom(picture, 520), "scrolling out: 100 - 140 * 13 / 25");
            frames(fixture, 12);
            assertEquals(GREY, rgb(fixture.host.sourcePicture("cam1"), 120, 120), "faded out");
        }
    }

    @Test
    void captionsOnTranscodedOutputs() throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/all.txt", "clamp.encode.source=false",
                "clamp.padding.left=10", "clamp.padding.right=20", "clamp.padding.top=30", "clamp.padding.bottom=40")) {
            fixture.caption(image(fixture.image("red.png", 40, 40, Color.red), "\"position\":{\"x\":100,\"y\":100}"));
            TranscoderStreamDestination source = fixture.start().host.open("cam1", 1280, 720, 25).transcoder
                .getTranscodingStream().getDestinations().get(0);
            await(() -> fixture.controller().getActiveInstructions().size() == 1);
            frames(fixture, 1);
            BufferedImage picture = fixture.host.destinationPicture("cam1");
            assertEquals(RED, rgb(picture, 50, 50));
            assertEquals(RED, rgb(picture, 69, 69));
            assertEquals(GREY, rgb(picture, 70, 70));
            assertEquals(GREY, rgb(fixture.host.sourcePicture("cam1"), 120, 120));
            assertEquals("source", source.getName());
            assertTrue(source.getVideo().getOverlays().isEmpty());
            assertArrayEquals(new int[] {10, 20, 30, 40}, fixture.host.destinationPadding("cam1"));
        }
    }

    @Test
    void anchorsPlaceTheCaption() throws Exception {
        try (HostFixture fixture = new HostFixture("clamp.caption.source.file=<home>/all.txt")) {
            Path red = fixture.image("red.png", 40, 40, Color.red);
            fixture.caption(image(red, "\"position\":{\"x\":200,\"y\":200,\"anchor\":\"bottom-right\"}"));
            fixture.caption(image(red, "\"position\":{\"x\":400,\"y\":200,\"anchor\":\"center-center\"}"));
            fixture.caption(image(red, "\"position\":{\"x\":0.5,\"y\":0.5,\"anchor\":\"top-left\"}"));
            fixture.start().host.open("cam1", 1280, 720, 25);
            await(() -> fixture.controller().getActiveInstructions().size() == 3);
            frames(fixture, 1);
            BufferedImage picture = fixture.host.sourcePicture("cam1");
            assertEquals(160, redFrom(picture, 160));
            assertEquals(GREY, rgb(picture, 160, 159));
            assertEquals(380, redFrom(picture, 219));
            assertEquals(GREY, rgb(picture, 380, 220));
            assertEquals(640, redFrom(picture, 360));
            assertEquals(GREY, rgb(picture, 640, 359));
        }
    }
}
