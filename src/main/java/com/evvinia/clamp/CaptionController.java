package com.evvinia.clamp;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.stream.publish.IStreamActionNotify;
import com.wowza.wms.stream.publish.PlaylistItem;
import com.wowza.wms.stream.publish.Stream;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

/**
 * Worker thread that moves caption instructions from the queue through three pools keyed by the
 * instruction's hashCode: relative (waiting for a playlist item), pending (absolute start known)
 * and active (inside its start/end window).
 */
public final class CaptionController extends VHostWorkerThread implements CaptionStore, IStreamActionNotify {

    private boolean stopRequested = false;

    private ConcurrentLinkedQueue<CaptionInstruction> instructionQueue;
    private final WMSLogger logger;

    /**
     * Keys are instruction hash codes, so a remove request from the queue only matches an entry
     * when its hashCode equals the pooled instruction's.
     */
    private Map<Integer, CaptionInstruction> pendingPool = new ConcurrentHashMap<>();
    private Map<Integer, CaptionInstruction> activePool = new ConcurrentHashMap<>();
    private Map<Integer, CaptionInstruction> relativePool = new ConcurrentHashMap<>();

    private long endTime;
    private String instanceName;
    private final IApplicationInstance appInstance;

    private Map<String, Object> ez2castStreams = null;
    private Map<String, String> playlistItemNames = new ConcurrentHashMap<>(); // Stream name > Playlist item name associations
    private Map<String, String> eventIds = new ConcurrentHashMap<>(); // Stream name > Event ID associations

    private int sleepMillis;

    private final ImageCache imageCache;

    public CaptionController(IApplicationInstance appInstance, WMSLogger logger, ConcurrentLinkedQueue<CaptionInstruction> instructionQueue, long endTime, int sleepMillis, ImageCache imageCache) {
        super(appInstance.getVHost());

        this.instructionQueue = instructionQueue;
        this.logger = logger;
        this.instanceName = String.format("%s/%s", appInstance.getApplication().getName(), appInstance.getName());
        this.appInstance = appInstance;
        this.sleepMillis = sleepMillis;
        this.imageCache = imageCache;

        // Fixed time limit of 900000 ms; the endTime argument is not used
        if (900000L == 0L) {
            this.endTime = 0;
            logger.info("No end time, full version");
        }
        else {
            // 900000 ms is 15 minutes after construction; run() exits once this passes.
            this.endTime = System.currentTimeMillis() + 900000L;
            logger.info("End time is " + new Date(this.endTime));
        }

        logger.info("Clamp registered itself in the VHost");
        // Published in the VHost properties under "clamp/<application>/<instance>" so other
        // components can look this controller up.
        appInstance.getVHost().getProperties().setProperty("clamp/" + instanceName, this);
    }

    @Override
    public final void run() {
        logger.info("Clamp Caption Controller thread started in " + instanceName);
        Set<Integer> registeredStreams = new HashSet<>();

        /*
         * Main job loop: consumes caption instructions from the job queue and moves them between the pools
         */
        while (!stopRequested && (endTime == 0 || System.currentTimeMillis() < endTime)) {
            try {
                sleep(sleepMillis);
                long time = System.currentTimeMillis();

                // Register new streams as they appear
                Map<String, Object> publisherStreams = (Map<String, Object>)this.appInstance.getProperties().get("streamPublisherStreams");
                if (publisherStreams != null) {
                    for (Map.Entry<String, Object> entry : publisherStreams.entrySet()) {
                        Stream stream = (Stream) entry.getValue();

                        if (!registeredStreams.contains(stream.hashCode())) {
                            stream.addListener(this);
                            registeredStreams.add(stream.hashCode());
                        }
                    }
                }

                // The whole queue is drained each pass, so instructions queued together are all
                // pooled before activation runs below.
                while (!instructionQueue.isEmpty()) {
                    CaptionInstruction instruction = instructionQueue.remove();

                    // Compared by identity: only the CLEAR_BOMB instance itself empties the pools,
                    // never an equal-looking instruction.
                    if (instruction == CaptionInstruction.CLEAR_BOMB) {
                        logger.info("Clearing all instruction pools");
                        pendingPool.clear();
                        activePool.clear();
                        relativePool.clear();
                        continue;
                    }

                    if (!instruction.isRemoveRequest()) {
                        // Caching external image, if required
                        if (instruction.isImageUrl()) {
                            String imageUrl = instruction.getImage();

                            if (!imageCache.isCached(imageUrl)) {
                                imageCache.download(imageUrl);
                            }
                        }

                        // A relative instruction without a schedule playlist item has nothing to
                        // wait for, so it goes straight to the pending pool.
                        if (instruction.isRelative() && instruction.getRelativeTo().getSchedulePlaylistItem() != null) {
                            // Relative instructions go in a different pool to be converted to absolute ones at playlist start
                            logger.info("Pooling relative instruction from queue: " + instruction);
                            relativePool.put(instruction.hashCode(), instruction);
                        }
                        else {
                            logger.info("Pooling instruction from queue: " + instruction);
                            pendingPool.put(instruction.hashCode(), instruction);
                        }
                    }
                    else {
                        // Remove the instruction. This could have happened before it got to the pending pool
                        if (instruction.isRelative()) {
                            // Relative removals only look in the relative pool; clones already
                            // made from it at playlist start stay in pending or active.
                            relativePool.remove(instruction.hashCode());
                        }
                        else if (pendingPool.remove(instruction.hashCode()) != null) {
                            logger.info("Removed instruction from pool (huh!): " + instruction);
                        }
                        // Or it is already active, in which case we take it out of the active pool
                        else if (activePool.remove(instruction.hashCode()) != null) {
                            logger.warn("Too late, the instruction execution has already started, taken out from active pool");
                        }
                        else {
                            logger.warn("Could not find removable instruciton in any pool");
                        }
                    }
                }

                // Check if we have passed the end time for some instructions
                for (CaptionInstruction instruction : activePool.values()) {
                    if (instruction.getEnd().getTime() < time) {
                        activePool.remove(instruction.hashCode());
                        logger.info("Deactivating instruction: " + instruction.getShortDescription() + " because it's end time is over (" + instruction.getEnd().getTime() + ")");
                    }
                    RelativeTo relativeTo = instruction.getRelativeTo();
                    // An active relative instruction is dropped when its stream's current playlist
                    // item name, or the eventId it asks for, no longer matches. After
                    // onPlaylistItemStop clears both, the item name no longer matches, so it is
                    // dropped on the next pass.
                    if (relativeTo != null && relativeTo.getSchedulePlaylistItem() != null && relativeTo.getScheduleStream() != null) {
                        String potentialStreamId = relativeTo.getScheduleStream();
                        String currentEventId = eventIds.get(potentialStreamId);
                        String currentPlaylistItemName = playlistItemNames.get(potentialStreamId);

                        // Like the start in onPlaylistItemStart, an instruction without an eventId
                        // goes with any eventId.
                        boolean eventIdsWork = relativeTo.getEventId() == null || Objects.equals(relativeTo.getEventId(), currentEventId);
                        if (!eventIdsWork || !Objects.equals(relativeTo.getSchedulePlaylistItem(), currentPlaylistItemName)) {
                            activePool.remove(instruction.hashCode());
                            logger.info("Deactivating instruction in stream " + potentialStreamId + " due to a change in " + (eventIdsWork ? "playlist item name" : "eventId") + ": " + instruction.getShortDescription());

                        }
                    }
                }

                // Activate (calculated relative) instructions that are within their execution window
                for (Iterator<CaptionInstruction> it = pendingPool.values().iterator(); it.hasNext();) {
                    CaptionInstruction instruction = it.next();

                    // Instructions with no start time stay pending until one is set.
                    if (instruction.getStart() != null) {
                        // Both bounds are strict: an instruction is active only when start < now <
                        // end.
                        if (instruction.getStart().getTime() < time && instruction.getEnd().getTime() > time) {
                            logger.info("Activating instruction: " + instruction.getShortDescription() + ", id = " + instruction.hashCode());
                            activePool.put(instruction.hashCode(), instruction);

                            it.remove();
                        }
                    }
                }

                long elapsed = System.currentTimeMillis() - time;
                // Warns when one pass takes over three quarters of the sleep interval, e.g. more
                // than 150 ms with sleepMillis = 200.
                if (elapsed > sleepMillis * 0.75) {
                    logger.warn("Caption Control job took " + elapsed + "ms");
                }
            }
            catch (Exception e) {
                logger.error("Error occured in caption controller thread loop: " + e.getMessage(), e);
            }
        }

        if (endTime > 0 && System.currentTimeMillis() >= endTime) {
            logger.warn("Time limit reached, caption controller thread is stopped in " + instanceName);
        }
        else {
            logger.info("Caption controller thread finished in " + instanceName);
        }
    }

    public void requestStop() {
        this.stopRequested = true;

        log("Stopping caption controller thread in " + instanceName);
    }

    private Set<CaptionInstruction> activeInstructions() {
        Set<CaptionInstruction> set = new HashSet<>();

        set.addAll(activePool.values());

        return set;
    }

    public final void onPlaylistItemStart(Stream stream, PlaylistItem item) {
        String streamName = stream.getName();
        log("Starting playlist item " + item.getName() + " in stream: " + streamName + " in " + instanceName);

        playlistItemNames.put(streamName, item.getName());

        // add current eventId if possible.
        ez2castStreams = (Map<String, Object>)(appInstance.getVHost().getProperties().get("EZ2castStreams"));

        if (ez2castStreams != null) {
            Object ez2castStream = ez2castStreams.get(streamName);

            if (ez2castStream != null) {
                try {
                    // Check if we're in this instance
                    Field appNameField = ez2castStream.getClass().getField("AppName");
                    String appName = ReflectionHelper.getFieldValue(appNameField, ez2castStream).toString();

                    // Only matches streams of this application's _definst_ instance.
                    if (appName != null && instanceName.equals(appName + "/_definst_")) {
                        Field eventIdListField = ez2castStream.getClass().getField("eventIdList");
                        List<String> eventIdObject = (List<String>)(ReflectionHelper.getFieldValue(eventIdListField, ez2castStream));
                        if (eventIdObject != null) {
                            // Getting the item-specific eventId from the playlist item index
                            try {
                                // The event ID list is indexed by playlist item index. An index
                                // out of range clears the stream's eventId.
                                String eventId = eventIdObject.get(item.getIndex());

                                logger.info("Associated eventId is: " + eventId + ", playlist item index is: " + item.getIndex());
                                // "00" clears the association instead of storing an ID.
                                if (!eventId.equals("00")) {
                                    eventIds.put(streamName, eventId);
                                }
                                else {
                                    eventIds.remove(streamName);
                                }
                            }
                            catch (IndexOutOfBoundsException e) {
                                logger.error("IndexOutOfBoundsException when getting playlist item " + item.getIndex());
                                eventIds.remove(streamName);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    logger.error(e);
                }
            }
        }

        // Identify relative caption instructions to start at playlist item start, and calc their absolute start time
        for (CaptionInstruction instruction : relativePool.values()) {
            // Ignore instruction if it already has a start time
            if (instruction.getStart() == null) {
                RelativeTo relativeTo = instruction.getRelativeTo();
                // If there's a definition for EventId, only calculate start time for this playlist item, if it matches one
                if (relativeTo != null && streamName.equals(relativeTo.getScheduleStream()) && item.getName().equals(relativeTo.getSchedulePlaylistItem())) {
                    String requestedEventId = relativeTo.getEventId();
                    // Without a requested eventId the instruction starts on any matching item;
                    // with one, it starts only when the stream's current eventId equals it.
                    if (requestedEventId == null || requestedEventId.equals(eventIds.get(streamName))) {
                        // The original stays in the relative pool so it fires again each time the
                        // same playlist item starts; only the clone gets an absolute start.
                        CaptionInstruction clonedInstruction = new CaptionInstruction(instruction);

                        // The relative start is in seconds, e.g. 2.5 gives now + 2500 ms. The
                        // product is cast to int, so it must stay within int range, about 24.8
                        // days.
                        Date relativeStartTime = new Date(System.currentTimeMillis() + (int)(instruction.getRelativeStartTime() * 1000));
                        clonedInstruction.setStart(relativeStartTime);
                        clonedInstruction.getEnd();

                        logger.info("Calculated absolute start time of instruction: " + instruction.getShortDescription() + (requestedEventId == null ? "" : " on event id " + requestedEventId) + " to be " + relativeStartTime);

                        pendingPool.put(clonedInstruction.hashCode(), clonedInstruction);
                    }
                }
            }
        }

        // Remove instructions that are currently active but on other playlist items of the stream
        for (Iterator<CaptionInstruction> it = activePool.values().iterator(); it.hasNext();) {
            CaptionInstruction instruction = it.next();
            RelativeTo relativeTo = instruction.getRelativeTo();

            if (relativeTo != null && streamName.equals(relativeTo.getScheduleStream())) {
                if (!item.getName().equals(relativeTo.getSchedulePlaylistItem())) {
                    logger.info("Removing instruction from active pool because the playlist moved on in the stream and it was still active: " + instruction.getShortDescription());
                    it.remove();
                }
            }
        }
    }

    public final void onPlaylistItemStop(Stream stream, PlaylistItem item) {
        log("Stopping playlist item " + item.getName() + " in stream " + stream.getName() + " in " + instanceName);

        // Clearing both associations makes the next controller pass deactivate this stream's
        // active relative instructions.
        playlistItemNames.remove(stream.getName());
        eventIds.remove(stream.getName());
    }

    private void log(String msg) {
        logger.info(msg);
    }

    /* CaptionStore interface */

    @Override
    public final Set<CaptionInstruction> getActiveInstructions() {
        Set<CaptionInstruction> instructions = new HashSet<>();
        instructions.addAll(activePool.values());
        return instructions;
    }

    @Override
    public final Set<CaptionInstruction> getPendingInstructions() {
        Set<CaptionInstruction> instructions = new HashSet<>();
        instructions.addAll(pendingPool.values());
        return instructions;
    }

    @Override
    public final Optional<CaptionInstruction> findInstruction(int id) {
        // Try to find the instruction in one of the pools
        CaptionInstruction instruction = null;
        instruction = pendingPool.get(id);
        if (instruction == null)
            instruction = activePool.get(id);
        if (instruction == null)
            instruction = relativePool.get(id);

        return Optional.ofNullable(instruction);
    }

    @Override
    public final int updateInstruction(int id, CaptionInstruction delta) {
        Map<Integer, CaptionInstruction> targetPool = null;
        CaptionInstruction targetInstruction = null;

        Map<Integer, CaptionInstruction>[] pools = new Map[] { pendingPool, activePool, relativePool };

        // Taken out in one step, so the controller thread moving it between pools can't take it
        // away between a lookup and the removal.
        for (Map<Integer, CaptionInstruction> pool : pools) {
            if ((targetInstruction = pool.remove(id)) != null) {
                targetPool = pool;
                break;
            }
        }

        if (targetPool == null)
            return 0;

        // Update method uses the delta instruction for the update, so that
        // partial updates work
        targetInstruction.applyDelta(delta);

        // When replacing the instruction in a map, we need to put it under
        // a new hash
        targetPool.put(targetInstruction.hashCode(), targetInstruction);

        logger.info("Successfully updated instruction " + id + ", new ID is " + targetInstruction.hashCode());
        return targetInstruction.hashCode();
    }

    @Override
    public final boolean removeInstruction(int id) {
        // Remove the instruction from every pool; true if any pool held it
        boolean removed = false;

        // Each remove always runs, so the id is cleared from every pool even after an earlier
        // match.
        removed |= pendingPool.remove(id) != null;
        removed |= activePool.remove(id) != null;
        removed |= relativePool.remove(id) != null;

        if (removed) {
            log("Removed instruction with ID " + id);
        }
        else {
            log("Could not remove instruction with ID " + id + " because it was not found in any pools");
        }

        return removed;
    }

    @Override
    public final void clearInstructions() {
        pendingPool.clear();
        activePool.clear();
        relativePool.clear();

        log("All instructions cleared out");
    }

    @Override
    public final void removeInstructionsForStream(String stream) {
        // IDs are collected first and removed afterwards, so the pools are not changed while
        // forEach walks them.
        Set<Integer> idsToRemove = new HashSet<>();

        BiConsumer<Integer, CaptionInstruction> toRemove = (Integer id, CaptionInstruction instruction) -> {
            if (instruction.getRelativeTo() != null && stream.equals(instruction.getRelativeTo().getScheduleStream())) {
                idsToRemove.add(id);
            }
        };

        pendingPool.forEach(toRemove);
        activePool.forEach(toRemove);
        relativePool.forEach(toRemove);

        // Each matching ID is removed from all three pools, not only from the pool where it was
        // found.
        idsToRemove.forEach(this::removeInstruction);
    }

}
