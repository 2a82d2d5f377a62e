package com.evvinia.clamp.source;

import com.evvinia.clamp.CaptionInstruction;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * <p>
 * The purpose of this thread is to scan/watch the caption source file and fill
 * a shared queue with instances of {@link CaptionInstruction}.
 * </p>
 *
 */
public final class CaptionFileWatcher extends VHostWorkerThread implements CaptionSource {

    /**
     * A line starting with this prefix asks to remove the instruction that follows it.
     */
    private static final String REMOVAL_PREFIX = "- {";
    private final String sourcePath;
    private final ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;
    private final WMSLogger logger;
    private WatchService watchService;

    /**
     * Duplicates are detected by hashCode alone, so two instructions with equal hashes count as
     * one.
     */
    private Set<Integer> queuedInstructionHashes = new HashSet<>();
    /**
     * Maps a line number to the last quick text queued from it. Entries here are only added or
     * overwritten.
     */
    private Map<Integer, String> textByLine = new HashMap<>();
    /** The lines of the last read by line number, and the number of the last clear line queued. */
    private Map<Integer, String> linesRead = new HashMap<>();
    private int clearLine = 0;
    private int watchPeriodMillis;
    private final String charsetName;

    public CaptionFileWatcher(IApplicationInstance application, WMSLogger logger,
            String captionSourcePath, ConcurrentLinkedQueue<CaptionInstruction> instructionQueue,
            int watchPeriodMillis, String charsetName) {
        super(application.getVHost());
        this.sourcePath = captionSourcePath;
        this.charsetName = charsetName;
        this.instructionQueue = instructionQueue;
        this.logger = logger;
        this.watchPeriodMillis = watchPeriodMillis;
        try {
            // On failure the field stays null. Only the polling branch (watchPeriodMillis > 0)
            // does not use it.
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e);
        }
    }

    @Override
    public final void run() {
        // the watch service is closed whenever the thread stops watching
        try (WatchService closedOnReturn = this.watchService) {
            File sourceFile = new File(this.sourcePath);

            // we must always have a source file to watch
            //
            if (!sourceFile.exists()) {
                logger.error("Caption source file " + this.sourcePath
                        + " does not exist. Please create at least an empty file to start watching");
                return;
            }

            // the source cannot be a directory, because we want to watch a file
            //
            if (!sourceFile.isFile()) {
                logger.error("Caption source file " + this.sourcePath
                        + " is not a file. Please make sure this is a file, not a directory");
                return;
            }

            // the caption file must be readable
            //
            if (!sourceFile.canRead()) {
                logger.error("Caption source file " + this.sourcePath
                        + " is not readable. Please make sure that Wowza is permitted to read this file");
                return;
            }

            // process the content of the file once on startup
            //
            this.logger.info("Processing caption file initially upon startup");
            // The first read queues everything already in the file before any change is watched.
            reprocessFile(this.sourcePath);

            // if a watch period is greater than zero, it's used instead of
            // the hooks provided by the file system watcher
            //
            if (this.watchPeriodMillis > 0) {
                this.logger
                        .info("Watching file " + this.sourcePath + " using  watch period " + this.watchPeriodMillis
                        + ". (Not using native file watch hooks)");
                long previousMillis = System.currentTimeMillis();
                do {
                    long now = System.currentTimeMillis();
                    // Rereads once more than watchPeriodMillis has passed since the last read. A
                    // period of 1000 ms gives at most about one reread per second.
                    if (now > previousMillis + this.watchPeriodMillis) {
                        try {
                            previousMillis = now;
                            reprocessFile(this.sourcePath);
                        } catch (Exception e) {
                            this.logger.error(e);
                        }
                    }
                } while (!isInterrupted());
            } else {

                // startup watch
                //
                this.logger.info("Started watching file " + this.sourcePath);
                Path path = Paths.get(this.sourcePath).toAbsolutePath();
                Path parent = path.getParent();
                try {
                    // A WatchService watches directories, not single files, so the parent directory is
                    // registered.
                    parent.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                } catch (IOException e) {
                    this.logger.error("Error watching file " + this.sourcePath + ". " + e.getMessage(), e);
                }

                // watch the instance file using file system hooks
                //
                while (true) {
                    try {
                        // Blocks until the directory reports an event.
                        WatchKey watchKey = watchService.take();
                        for (WatchEvent<?> event : watchKey.pollEvents()) {

                            // determine the type of event that has been fired
                            //
                            WatchEvent.Kind<?> kind = event.kind();
                            // OVERFLOW means events were lost, and no reread is done for it.
                            if (kind == StandardWatchEventKinds.OVERFLOW) {
                                continue;
                            }

                            // an entry has been modified (watch)
                            //
                            if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                                Path filename = ev.context();
                                File relativeFile = parent.resolve(filename).toFile();
                                this.logger.info("File " + relativeFile.getAbsolutePath()
                                        + " got modified (sourceFileAsPath = " + path + ")");
                                if (!relativeFile.isDirectory() && path.endsWith(filename)) {
                                    reprocessFile(this.sourcePath);
                                }
                            }
                            if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                                if (path.endsWith(ev.context())) {
                                    this.logger.info("Source file was deleted");
                                }
                            }
                        }
                        // Reset after the events, also when there are none or only an overflow.
                        // An invalid key, such as that of a removed folder, is never signalled
                        // again.
                        boolean valid = watchKey.reset();
                        if (!valid) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        this.logger.error("Stopped watching file " + this.sourcePath + ". " + e.getMessage());
                        return;
                    } catch (Exception e) {
                        this.logger.error("Error watching file " + this.sourcePath + ". " + e.getMessage(), e);
                    }
                }
            }
        } catch (IOException e) {
            this.logger.error(e);
        }
    }

    /**
     * Reads the source file and queues new instructions, removal requests and
     * clear-all instructions.
     * @param sourceFilePath path of the caption source file
     */
    private void reprocessFile(String sourceFilePath) {

        this.logger.info("Reprocessing file " + sourceFilePath);
        try {
            // A lambda cannot assign a local, so the counter lives in an AtomicInteger. Lines are
            // numbered from 1.
            final AtomicInteger lineNumber = new AtomicInteger(1);
            try (Stream<String> lines = Files.lines(Paths.get(sourceFilePath), Charset.forName(charsetName))) {
                // Ordered iteration makes clear and removal lines apply in file order relative to
                // the lines around them.
                lines.forEachOrdered(line -> {
                    int nextLine = lineNumber.getAndIncrement();
                    // Lines up to the last clear line were acted on and then cleared, so unchanged
                    // they are not queued again.
                    if (line.equals(linesRead.put(nextLine, line)) && nextLine <= clearLine) {
                        return;
                    }

                    // a line starting with "- {" requests removal of that instruction
                    //
                    if (line.startsWith(REMOVAL_PREFIX)) {

                        // remove the leading dash and space
                        //
                        String removalLine = line.substring(REMOVAL_PREFIX.length() - 1);
                        // Only the dash and space are dropped, so "- {a}" becomes "{a}".
                        CaptionInstruction instruction = CaptionInstruction.fromLine(removalLine);
                        // a removal that does not parse is skipped like any line that does not
                        if (instruction == null) {
                            return;
                        }
                        this.logger.info("Requesting removal of instruction from queue: " + instruction.toString());
                        // Dropping the hash lets the same instruction be queued again if it
                        // reappears without the prefix.
                        queuedInstructionHashes.remove(instruction.hashCode());
                        instruction.setRemoveRequest(true);
                        this.instructionQueue.add(instruction);
                        return;
                    }

                    CaptionInstruction instruction;
                    // Lines that do not parse give null and are skipped. CLEAR_BOMB is matched by
                    // identity.
                    if ((instruction = CaptionInstruction.fromLine(line)) != null &&
                            instruction != CaptionInstruction.CLEAR_BOMB) {
                        this.logger.info("Instruction parsed (line " + nextLine + "): " + instruction.toString());

                        // add only new instructions to the processing queue
                        //
                        if (!instruction.isQuickText()) {
                            // Within a reread, an instruction is queued once per hash until a
                            // clear or removal line drops that hash.
                            if (!queuedInstructionHashes.contains(instruction.hashCode())) {
                                this.instructionQueue.add(instruction);
                                this.logger.info("Adding new instruction to queue: " + instruction);
                                queuedInstructionHashes.add(instruction.hashCode());
                            } else {
                                this.logger.info("Instruction was already added to queue");
                            }
                        } else {
                            // special case for quick text: it is added again only if the text
                            // at the same line number has changed since the last read
                            //
                            String previousLineText;
                            // Quick text is keyed by line number, so the same text moved to
                            // another line is queued again.
                            if ((previousLineText = textByLine.get(nextLine)) != null
                                    && previousLineText.equals(instruction.getText())) {
                                this.logger.info("Instruction in line " + nextLine + " was already added to queue");
                            } else {
                                this.logger.info("Adding new instruction to queue: " + instruction);
                                this.instructionQueue.add(instruction);
                                this.queuedInstructionHashes.add(instruction.hashCode());
                                this.textByLine.put(nextLine, instruction.getText());
                            }
                        }
                    } else if (instruction == CaptionInstruction.CLEAR_BOMB) {
                        this.instructionQueue.add(instruction);
                        clearLine = nextLine;
                        // Clearing the hashes lets a line after the clear queue again an instruction
                        // that the clear removed.
                        queuedInstructionHashes.clear();
                        this.logger.info("Adding clear all instruction to queue (line " + nextLine + ")");
                    }

                });
            }
        } catch (Exception e) {
            // Errors are logged and swallowed. Instructions queued before the failure stay in the
            // queue.
            this.logger.error("Error processing file " + sourceFilePath + ". Message is: " + e.getMessage(), e);
        }
    }

    /**
     *
     * @return the watched source file path
     */
    public final String getSourcePath() {
        return sourcePath;
    }
}
