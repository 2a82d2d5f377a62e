package com.evvinia;

import com.evvinia.clamp.CaptionController;

import host.ClampHost;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The host example started on a home folder of its own, with the module's log kept for the test.
 */
public final class HostFixture implements AutoCloseable {

    public final Path home;
    public ClampHost host;
    private final StringWriter log = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    /** A home with the calibration grid off and these lines of settings; the caption file all.txt is empty. */
    public HostFixture(String... settings) throws IOException {
        home = Files.createTempDirectory("clamp-home");
        Files.createDirectories(home.resolve("conf/live"));
        Files.writeString(home.resolve("conf/admin.password"), "# user password\nadmin secret\n");
        Files.writeString(home.resolve("all.txt"), "");
        Files.writeString(home.resolve("conf/live/Application.properties"),
            "clamp.calibrate=false\n" + String.join("\n", settings).replace("<home>", home.toString()));
    }

    /** Builds the host from the home folder and starts the module; captions written before are read on start. */
    public HostFixture start() throws IOException {
        Logger.getRootLogger().addAppender(appender);
        host = new ClampHost(home, "live");
        host.start();
        return this;
    }

    public CaptionController controller() {
        return (CaptionController) host.getInstance().getVHost().getProperties().get("clamp/live/_definst_");
    }

    /** Appends a line to the caption file all.txt of the home folder. */
    public void caption(String line) throws IOException {
        Files.writeString(home.resolve("all.txt"), line + "\n", StandardOpenOption.APPEND);
    }

    public String log() {
        return log.toString();
    }

    @Override
    public void close() throws InterruptedException {
        host.stop();
        Logger.getRootLogger().removeAppender(appender);
    }

    /** Waits up to 5 s for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 5 s");
            }
        }
    }

    /** Local time seconds from now, in the instruction format. */
    public static String at(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** A PNG file of one colour. */
    public Path image(String name, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, color.getRGB());
        }
        Path file = home.resolve(name);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    public static int rgb(BufferedImage picture, int x, int y) {
        return picture.getRGB(x, y) & 0xFFFFFF;
    }
}
