// Host example: a plain stand-in that does the streaming server's part for the module (the server
// can't be had here). It loads the module into an application, publishes transcoded streams whose
// frames it hands to the module, plays server-side playlist items and writes snapshots of the
// overlays. Commands on standard input, one a line:
//   publish <stream> [<w>x<h> [fps]] | unpublish <stream> | play <stream> <item> <index>
//   eventids <stream> <id,id,...> | quit
package host;

import com.evvinia.Clamp;
import com.wowza.wms.application.Application;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.wowza.wms.stream.publish.PlaylistItem;
import com.wowza.wms.stream.publish.Stream;
import com.wowza.wms.transcoder.model.LiveStreamTranscoder;
import com.wowza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase;
import com.wowza.wms.transcoder.model.TranscoderSession;
import com.wowza.wms.transcoder.model.TranscoderSessionVideo;
import com.wowza.wms.transcoder.model.TranscoderSessionVideoEncode;
import com.wowza.wms.transcoder.model.TranscoderStream;
import com.wowza.wms.transcoder.model.TranscoderStreamDestination;
import com.wowza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.wowza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.wowza.wms.transcoder.model.TranscoderVideoDecoderNotifyBase;
import com.wowza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.wowza.wms.transcoder.model.TranscoderVideoOverlays;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.SSLConfig;
import com.wowza.wms.vhost.VHost;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public final class ClampHost {

    /** Stand-in for the scheduler's record of a stream's event ids, read from the VHost property EZ2castStreams. */
    public static final class EventIdRecord {
        public String AppName;
        public List<String> eventIdList;
    }

    /** A published stream: its transcoder, the source video and the 360p destination, and the frame task. */
    public static final class Publication {
        public LiveStreamTranscoder transcoder;
        private IMediaStream stream;
        private TranscoderSessionVideo video;
        private TranscoderStreamSourceVideo source = new TranscoderStreamSourceVideo();
        private TranscoderStreamDestinationVideo p360 = new TranscoderStreamDestinationVideo(false, 640, 360, 0);
        private ScheduledFuture<?> frames;
        private ScheduledFuture<?> snapshots;
        private final AtomicLong frameCount = new AtomicLong();
    }

    private final VHost vhost = new VHost();
    private final ApplicationInstance instance;
    private final Clamp clamp = new Clamp();
    private final Map<String, Publication> publications = new ConcurrentHashMap<>();
    private final Map<String, Object> playlistStreams = new ConcurrentHashMap<>();
    private final Map<String, Object> eventIdRecords = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /** Builds the VHost, the application and its instance _definst_ from the home folder's conf/. */
    public ClampHost(Path home, String appName) throws IOException {
        Path conf = home.resolve("conf");
        Properties vhostProperties = load(conf.resolve("VHost.properties"));
        if (vhostProperties.containsKey("keyStorePath")) {
            vhost.getHostPortsList().add(new HostPort(Integer.parseInt(vhostProperties.getProperty("port", "443")),
                new SSLConfig(vhostProperties.getProperty("keyStorePath"), vhostProperties.getProperty("keyStorePassword"))));
        }
        Path configFile = conf.resolve(appName).resolve("Application.properties");
        instance = new ApplicationInstance(new Application(appName, vhost, configFile.toAbsolutePath().toString()), "_definst_");
        load(configFile).forEach((key, value) -> instance.getProperties().setProperty((String) key, value));
        instance.getProperties().setProperty("streamPublisherStreams", playlistStreams);
        vhost.getProperties().setProperty("EZ2castStreams", eventIdRecords);
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    public void start() {
        clamp.onAppStart(instance);
    }

    public void stop() throws InterruptedException {
        clamp.onAppStop(instance);
        scheduler.shutdown();
        scheduler.awaitTermination(1, TimeUnit.SECONDS);
    }

    public ApplicationInstance getInstance() {
        return instance;
    }

    /** Starts a transcoded stream and hands its frames to the module at the frame rate. */
    public void publish(String name, int width, int height, double fps) {
        Publication publication = open(name, width, height, fps);
        publication.frames = scheduler.scheduleAtFixedRate(() -> frame(name), 0, Math.round(1_000_000 / fps), TimeUnit.MICROSECONDS);
        publication.snapshots = scheduler.scheduleAtFixedRate(() -> writeSnapshots(name), 1, 1, TimeUnit.SECONDS);
    }

    /** Sets up a transcoded stream and tells the module's listeners, with no frames yet. */
    public Publication open(String name, int width, int height, double fps) {
        Publication publication = new Publication();
        publication.video = new TranscoderSessionVideo(width, height, fps);
        publication.transcoder = new LiveStreamTranscoder(name, new TranscoderStream(List.of(
                new TranscoderStreamDestination("source", new TranscoderStreamDestinationVideo(true, width, height, 0)),
                new TranscoderStreamDestination("360p", publication.p360))),
            new TranscoderSession(publication.video));
        publication.stream = () -> name;
        playlistStreams.put(name, new Stream(name));
        for (ILiveStreamTranscoderNotify listener : instance.getLiveStreamTranscoderListeners()) {
            listener.onLiveStreamTranscoderCreate(publication.transcoder, publication.stream);
        }
        TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode();
        for (LiveStreamTranscoderActionNotifyBase listener : publication.transcoder.getActionListeners()) {
            listener.onSessionVideoEncodeSetup(publication.transcoder, encodeSession);
        }
        publications.put(name, publication);
        return publication;
    }

    /** Hands the stream's next frame to the module's frame listeners. */
    public void frame(String name) {
        Publication publication = publications.get(name);
        long frame = publication.frameCount.incrementAndGet();
        for (TranscoderVideoDecoderNotifyBase listener : publication.video.getFrameListeners()) {
            listener.onBeforeScaleFrame(publication.video, publication.source, frame);
        }
    }

    public void unpublish(String name) {
        Publication publication = publications.remove(name);
        if (publication != null) {
            if (publication.frames != null) {
                publication.frames.cancel(false);
                publication.snapshots.cancel(false);
            }
            for (ILiveStreamTranscoderNotify listener : instance.getLiveStreamTranscoderListeners()) {
                listener.onLiveStreamTranscoderDestroy(publication.transcoder, publication.stream);
            }
        }
    }

    /** The server-side playlist of the stream moves on to the item. */
    public void play(String name, String item, int index) {
        ((Stream) playlistStreams.get(name)).play(new PlaylistItem(item, index));
    }

    public void setEventIds(String name, List<String> eventIds) {
        EventIdRecord record = new EventIdRecord();
        record.AppName = instance.getApplication().getName();
        record.eventIdList = eventIds;
        eventIdRecords.put(name, record);
    }

    /** The source video with its overlay drawn at its place, on a grey frame of the decoder size. */
    public BufferedImage sourcePicture(String name) {
        Publication publication = publications.get(name);
        return picture(publication.video.getDecoderWidth(), publication.video.getDecoderHeight(), publication.source);
    }

    /** The 360p destination with its overlay, on a grey frame of its size. */
    public BufferedImage destinationPicture(String name) {
        Publication publication = publications.get(name);
        return picture(publication.p360.getFrameSizeWidth(), publication.p360.getFrameSizeHeight(), publication.p360);
    }

    public int[] destinationPadding(String name) {
        return publications.get(name).p360.getPadding();
    }

    private static BufferedImage picture(int width, int height, TranscoderVideoOverlays video) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.gray);
        g.fillRect(0, 0, width, height);
        for (TranscoderVideoOverlayFrame frame : video.getOverlays().values()) {
            BufferedImage overlay = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
            IntBuffer rgba = ByteBuffer.wrap(frame.getData()).asIntBuffer();
            for (int i = 0; i < rgba.limit(); i++) {
                overlay.setRGB(i % frame.getWidth(), i / frame.getWidth(), Integer.rotateRight(rgba.get(i), 8));
            }
            g.drawImage(overlay, frame.getDstX(), frame.getDstY(), null);
        }
        g.dispose();
        return picture;
    }

    private void writeSnapshots(String name) {
        try {
            writeSnapshot(sourcePicture(name), name + ".png");
            writeSnapshot(destinationPicture(name), name + "_360p.png");
        } catch (Exception e) {
            System.err.println("Could not write snapshots of " + name + ": " + e);
        }
    }

    /** Written beside and moved into place, so a reader never sees half a picture. */
    private static void writeSnapshot(BufferedImage picture, String fileName) throws IOException {
        Path folder = Files.createDirectories(Paths.get("snapshots"));
        Path written = folder.resolve(fileName + ".part");
        ImageIO.write(picture, "png", written.toFile());
        Files.move(written, folder.resolve(fileName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ClampHost host = new ClampHost(Paths.get(args.length > 0 ? args[0] : "stubs/home"), args.length > 1 ? args[1] : "live");
        host.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "publish":
                        String[] size = (words.length > 2 ? words[2] : "1280x720").split("x");
                        host.publish(words[1], Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                            words.length > 3 ? Double.parseDouble(words[3]) : 25);
                        break;
                    case "unpublish":
                        host.unpublish(words[1]);
                        break;
                    case "play":
                        host.play(words[1], words[2], Integer.parseInt(words[3]));
                        break;
                    case "eventids":
                        host.setEventIds(words[1], Arrays.asList(words[2].split(",")));
                        break;
                    case "":
                        break;
                    default:
                        System.err.println("Unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.err.println("Could not run " + line + ": " + e);
            }
        }
        host.stop();
        System.exit(0);
    }
}
