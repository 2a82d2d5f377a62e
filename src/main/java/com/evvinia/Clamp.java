package com.evvinia;

import com.evvinia.clamp.CaptionController;
import com.evvinia.clamp.CaptionInstruction;
import com.evvinia.clamp.ClampSettings;
import com.evvinia.clamp.ControlOptions;
import com.evvinia.clamp.ImageCache;
import com.evvinia.clamp.StreamListener;
import com.evvinia.clamp.ThreadSafeLogger;
import com.evvinia.clamp.TranscoderListener;
import com.evvinia.clamp.source.CaptionFileWatcher;
import com.evvinia.clamp.ui.ClampWebServer;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.module.ModuleBase;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wowza module that puts captions onto video streams
 */
public class Clamp extends ModuleBase implements StreamListener, HasApplication, HasApplicationInstance {

    public IApplicationInstance appInstance = null;
    private ThreadSafeLogger logger;

    private ClampWebServer server;
    private CaptionController captionControllerThread;
    private ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;
    private ClampSettings configuration;

    private static final String VERSION = "2018.01.06";
    private static final String OWNER = "Free version";
    /**
     * 15 minutes in milliseconds (15 * 60 * 1000 = 900000), logged at startup as 900s and passed
     * to the caption controller.
     */
    private static final long TIME_LIMIT = 15 * 60 * 1000;


    public Clamp() {
        instructionQueue = new ConcurrentLinkedQueue<CaptionInstruction>();
        this.logger = new ThreadSafeLogger(getLogger());
    }

    private final String streamNamePattern = "${streamName}";
    private Map<String, CaptionFileWatcher> fileCaptionSources = new HashMap<>();
    private String captionSourceFile;

    private CaptionFileWatcher commonFileCaptionSource;

    public void onAppStart(IApplicationInstance appInstance) {
        this.configuration = new ClampSettings();
        configuration.setApplicationName(appInstance.getApplication().getName());
        this.appInstance = appInstance;
        logInfo("Starting application " + appInstance.getApplication().getName());
        logInfo("Starting Clamp " + new String(VERSION) + ", license: " + new String(OWNER));
        logInfo("Time limit is " + (TIME_LIMIT / 1000) + "s");

        // Set flag to encode source if it's not set. By default source stream is encoded
        // If one want to pass source stream through then set this property to false
        boolean encodeSourceStream = getPropertyBoolean("clamp.encode.source", true);
        configuration.setEncodeSource(encodeSourceStream);
        logInfo("Encode source flag is set to " + encodeSourceStream);

        // Read only so the key is removed from the properties; its value is not used.
        getPropertyStr("clamp.caption.source", "file");

        // calibration grid
        boolean calibrate = getPropertyBoolean("clamp.calibrate", true);
        configuration.setCalibrate(calibrate);
        logInfo("Calibration grid is " + (calibrate ? "on": "off"));
        boolean calibrateInverse = getPropertyBoolean("clamp.calibrate.inverse", false);
        configuration.setCalibrateInverse(calibrateInverse);

        // Caption source is file
        captionSourceFile = getPropertyStr(
            "clamp.caption.source.file",
            ""
        );
        // An empty value means no file source: neither the common source nor any per-stream source
        // is started.
        if (captionSourceFile.length() > 0) {
            // the common caption source uses "all" in place of the stream name pattern
            String sourceFile = captionSourceFile.replace(streamNamePattern, "all");
            String captionEncoding = getPropertyStr(
                "clamp.caption.source.file.encoding",
                Charset.defaultCharset().name()
            );
            // An unknown or illegal charset name falls back to the platform default instead of
            // failing startup, so the caption source can always be built.
            try {
                Charset.forName(captionEncoding);
            }
            catch (Exception e) {
                logError("Bad 'clamp.caption.source.file.encoding' is specified: " + e
                    .getMessage() + ". Falling back to " + Charset.defaultCharset().name()
                );
                captionEncoding = Charset.defaultCharset().name();
            }
            configuration.setCaptionEncoding(captionEncoding);

            logInfo("Using file caption source: " + sourceFile + " with encoding " + captionEncoding);
            if (captionSourceFile.contains(streamNamePattern)) {
                logInfo("Additional caption sources will be attached to files when new streams start using pattern: "
                    + captionSourceFile
                );
            }
            int watchPeriod = getPropertyInt(
                "clamp.caption.source.file.watch.period",
                0
            );
            configuration.setWatchPeriod(watchPeriod);
            commonFileCaptionSource = new CaptionFileWatcher(
                appInstance,
                logger,
                sourceFile,
                instructionQueue,
                watchPeriod,
                configuration.getCaptionEncoding()
            );
            // Reader threads are daemons so they do not keep the JVM alive if onAppStop is never
            // reached.
            commonFileCaptionSource.setDaemon(true);
            commonFileCaptionSource.start();
        }

        ControlOptions controlOptions = configuration.getPadding();

        controlOptions.setRight(getPropertyInt("clamp.padding.right", 0));
        controlOptions.setLeft(getPropertyInt("clamp.padding.left", 0));
        controlOptions.setTop(getPropertyInt("clamp.padding.top", 0));
        controlOptions.setBottom(getPropertyInt("clamp.padding.bottom", 0));
        logInfo("Padding around video: " + controlOptions);

        int loopSleepTime = getPropertyInt("clamp.loop.sleep.millis", 100);
        logInfo("Caption controller loop sleep time is " + loopSleepTime);

        String imageCacheDir = getPropertyStr(
            "clamp.image.cache",
            System.getProperty("java.io.tmpdir")
        );
        logInfo("Using " + imageCacheDir + " as temporary image cache dir for downloaded images");
        ImageCache imageCache = new ImageCache(imageCacheDir);

        // The controller is created before the transcoder listener is registered because the
        // listener is handed this instance.
        this.captionControllerThread = new CaptionController(
            appInstance,
            logger,
            instructionQueue,
            TIME_LIMIT,
            loopSleepTime,
            imageCache
        );

        this.appInstance.addLiveStreamTranscoderListener(
            new TranscoderListener(
                configuration,
                this,
                logger,
                this.captionControllerThread,
                imageCache
            )
        );
        captionControllerThread.setDaemon(true);
        captionControllerThread.start();

        boolean uiEnabled = getPropertyBoolean("clamp.ui.enabled", false);

        if (uiEnabled) {
            int uiPort = getPropertyInt("clamp.ui.port", 4567);
            configuration.setSslEnabled(getPropertyBoolean("clamp.ui.ssl.enabled", false));
            configuration.setBasicAuthUser(getPropertyStr("clamp.ui.auth.basic.user", ""));
            configuration.setBasicAuthPassword(getPropertyStr("clamp.ui.auth.basic.password", ""));
            configuration.setBasicAuth(getPropertyBoolean("clamp.ui.auth.basic", false));
            // The port is probed first so a busy port is reported as such instead of as a general
            // start failure.
            if (isPortAvailable(uiPort)) {
                try {
                    this.server = new ClampWebServer(
                        getLogger(),
                        instructionQueue,
                        this.captionControllerThread,
                        configuration
                    );
                    server.start(
                        this,
                        this,
                        uiPort,
                        !getPropertyBoolean("clamp.rest.api.authentication", true)
                    );
                    if (!configuration.isSslEnabled()) {
                        logInfo("Started Clamp UI on http://localhost:" + uiPort + " without SSL enabled");
                    }
                    else {
                        logInfo("Started Clamp UI on https://localhost:" + uiPort + " with SSL enabled");
                    }
                } catch (Throwable e) {
                    logErrorWithException("Error starting webserver on port " + uiPort + ". Message: " + e.getMessage(), e);
                }
            }
            else {
                logError("Error starting webserver on port " + uiPort + ". The port is already in use.");
            }
        }
        else {
            logInfo("Clamp web UI is not enabled");
        }
    }

    /**
     * Returns true only if both a TCP server socket and a UDP socket can be bound on the port;
     * both are closed before returning, so another process could still take the port before the
     * web server binds it.
     */
    private boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                /* should not be thrown */
                }
            }
        }

        return false;
    }

    public void onAppStop(IApplicationInstance appInstance) {
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();
        logInfo("Stopping application " + fullname);
        // The field is reassigned here, so property and application lookups after stop use this
        // instance.
        this.appInstance = appInstance;
        if (this.captionControllerThread != null) {
            logInfo("Stopping Caption controller thread");
            captionControllerThread.requestStop();
        }
        if (this.server != null) {
            logInfo("Stopping Clamp UI");
            this.server.stop();
        }
        // Only the common file source is interrupted here; per-stream sources are interrupted only
        // when their stream stops.
        if (this.commonFileCaptionSource != null) {
            commonFileCaptionSource.interrupt();
        }
    }

    /**
     * @return Is logging on debug level enabled
     */
    private boolean isDebugLogEnabled() {
        return this.logger.isDebugEnabled();
    }

    /**
     * @return Is logging on info level enabled
     */
    boolean isInfoLogEnabled() {
        return this.logger.isInfoEnabled();
    }

    /**
     * @return Is logging on error level enabled
     */
    private boolean isErrorLogEnabled() {
        return this.logger.isErrorEnabled();
    }

    /**
     * Write message to Wowza server log with debug level
     *
     * @param msg Message to write
     */
    private void logDebug(String msg) {
        this.logger.debug(msg);
    }

    /**
     * Write message to Wowza server log with info level
     *
     * @param msg Message to write
     */
    void logInfo(String msg) {
        this.logger.info(msg);
    }

    /**
     * Write message to Wowza server log with error level
     *
     * @param msg Message to write
     */
    private void logError(String msg) {
        this.logger.error(msg);
    }

    /**
     * Write message with exception to Wowza server log with error level
     *
     * @param msg Message to write
     * @param e   Exception to write
     */
    private void logErrorWithException(String msg, Throwable e) {
        this.logger.error(msg, e);
    }

    /**
     * Get application property and remove it from Wowza properties
     * Default value is used if property is not defined
     *
     * @param key          Name of property to find
     * @param defaultValue Default value to use
     * @return String value of property or Default value
     */
    private String getPropertyStr(String key, String defaultValue) {
        // Each property is read once and then removed from the application properties, so reading
        // the same key a second time returns the default.
        String res = this.appInstance.getProperties().getPropertyStr(key, defaultValue);
        this.appInstance.getProperties().remove(key);
        return res;
    }

    /**
     * Get application property and remove it from Wowza properties
     * Default value is used if property is not defined
     *
     * @param key          Name of property to find
     * @param defaultValue Default value to use
     * @return Boolean value of property or Default value
     */
    private boolean getPropertyBoolean(String key, boolean defaultValue) {
        boolean res = this.appInstance.getProperties().getPropertyBoolean(key, defaultValue);
        this.appInstance.getProperties().remove(key);
        return res;
    }

    /**
     * Get application property and remove it from Wowza properties
     * Default value is used if property is not defined
     *
     * @param key          Name of property to find
     * @param defaultValue Default value to use
     * @return Int value of property or Default value
     */
    private int getPropertyInt(String key, int defaultValue) {
        int res = this.appInstance.getProperties().getPropertyInt(key, defaultValue);
        this.appInstance.getProperties().remove(key);
        return res;
    }

    @Override
    public IApplicationInstance getApplicationInstance() {
        return this.appInstance;
    }

    @Override
    public IApplication getApplication() {
        // Throws if called before onAppStart has set appInstance.
        return this.appInstance.getApplication();
    }

    @Override
    public void onNewStreamStarted(String streamName) {
        // Per-stream sources exist only when the configured file contains the pattern;
        // captionSourceFile is "" (never null) after onAppStart, so this check is also false when
        // no file source is configured.
        if (captionSourceFile.contains(streamNamePattern)) {
            String sourceFile = captionSourceFile.replace(streamNamePattern, streamName);
            // The stream name comes from the publisher and is inserted into a file path, so the
            // result must stay inside the caption directory before a reader thread opens it.
            if (!isInCaptionSourceDir(sourceFile)) {
                logError("Not starting additional caption source for stream " + streamName
                    + ": file " + sourceFile + " is outside the caption source directory");
                return;
            }

            logInfo("Starting additional caption source using file: " + sourceFile);
            CaptionFileWatcher captionSourceFileThread = new CaptionFileWatcher(
                appInstance,
                logger,
                sourceFile,
                instructionQueue,
                configuration.getWatchPeriod(),
                configuration.getCaptionEncoding()
            );
            // A second start of the same stream name replaces the map entry and stops the earlier
            // thread.
            CaptionFileWatcher previousSource = fileCaptionSources.put(streamName, captionSourceFileThread);
            if (previousSource != null) {
                previousSource.interrupt();
            }
            captionSourceFileThread.setDaemon(true);
            captionSourceFileThread.start();
        }
    }


    /**
     * Checks that a caption file resolved from the pattern stays inside the directory
     * that precedes the stream name pattern in the configured caption source file
     *
     * @param sourceFile Caption file with the stream name substituted
     * @return true if the file lies inside that directory
     */
    private boolean isInCaptionSourceDir(String sourceFile) {
        try {
            // The directory that holds the stream file is taken from the text before the first
            // "${streamName}"; for "/captions/${streamName}.txt" the prefix "/captions/" ends with
            // a separator and is used as is, while for "/captions/live_${streamName}.txt" the
            // prefix's parent "/captions" is used.
            String prefix = captionSourceFile.substring(0, captionSourceFile.indexOf(streamNamePattern));
            Path prefixPath = Paths.get(prefix);
            Path dir = (prefix.endsWith("/") || prefix.endsWith(File.separator)) ? prefixPath : prefixPath.getParent();
            // A prefix with no parent, such as "live_", resolves against the current working
            // directory.
            if (dir == null) {
                dir = Paths.get("");
            }
            // Both paths are made absolute and normalized so a stream name like "../x" cannot
            // climb out of the base directory unnoticed, since startsWith compares whole path
            // elements.
            Path base = dir.toAbsolutePath().normalize();
            Path target = Paths.get(sourceFile).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public void onStreamStopped(String streamName) {
        if (captionSourceFile.contains(streamNamePattern)) {
            // Nothing is removed from the map here, so the stopped source stays in it until the
            // same stream name starts again.
            CaptionFileWatcher source = fileCaptionSources.get(streamName);
            if (source != null) {
                logInfo("Stopping caption source for file " + source.getSourcePath());
                source.interrupt();
            }
        }
    }

}
