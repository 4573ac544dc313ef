package com.garvozo.sfc.recorder;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.settings.SFCSettingsRecord;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * This class supports basic recording of events from running SFC charts. It allocates a recording file for
 * each started chart instance, and pushes all events ({@link ChartStatusEvent} and other {@link Event} instances) to the
 * recording, so the chart events can be played back later.
 */
public class SfcFlightRecorder {

    private static final String EXEC_OWNER = "sfc-recorder";
    private static final String TAPE_EXT = "sfr";
    private static final String JSON_EXT = "sfj";

    private final LoggerEx logger = LoggerEx.newBuilder().build(SfcFlightRecorder.class);
    /**
     * One shared no-op instance answers for every chart that has no active recording.
     */
    private final Recording noOp = new NoOpRecording();

    GatewayContext context;
    boolean enabled = false;
    File dataDir;
    final Map<String, TreeSet<RecordingMeta>> chartToInstance = new HashMap<>();
    final Map<UUID, RecordingMeta> recordings = new HashMap<>();
    /**
     * The active map is synchronized because charts record from many threads, while the two index
     * maps are guarded by indexLock.
     */
    final Map<UUID, Recording> activeRecordings = Collections.synchronizedMap(new HashMap<>());

    final Object indexLock = new Object();

    // config settings. access guarded by indexLock
    private final AtomicInteger minFilesPerChart = new AtomicInteger(1);
    private final AtomicInteger maxFilesPerChart = new AtomicInteger(10);
    private final AtomicLong maxFileAgeMS = new AtomicLong(4L * 60L * 60L * 1000L); // 4 hours

    /**
     * Create a new recorder instance, applying the configured settings
     *
     * @param context  current gateway context
     * @param settings configuration settings for recording
     * @return new recorder instance. If recording is disabled in the settings, this recorder will be a no-op for all methods.
     */
    public static SfcFlightRecorder createRecorder(GatewayContext context, SFCSettingsRecord settings) {
        SfcFlightRecorder ret = new SfcFlightRecorder();

        if (settings.isRecordingEnabled()) {
            ret.updateSettings(settings);
            ret.init(context);
        }

        return ret;
    }

    public void updateSettings(SFCSettingsRecord settings) {
        // At least one file per chart is always allowed, so a zero or negative setting cannot
        // prune every recording.
        int maxFilesPerChart = Math.max(1, settings.getMaxRecordingsPerChart());
        // The age limit is held to at least 5 minutes (300000 ms), so a small or zero setting
        // cannot prune recordings that were only just made.
        long maxFileAgeMS = Math.max(5L * 60L * 1000L, settings.getMaxAgeMS().longValue());
        synchronized (indexLock) {
            this.maxFilesPerChart.set(maxFilesPerChart);
            this.maxFileAgeMS.set(maxFileAgeMS);
        }
    }

    /**
     * Create a new recorder instance, without any activating recording. This instance will be a no-op for all methods.
     */
    public static SfcFlightRecorder createNoOpRecorder() {
        return new SfcFlightRecorder();
    }

    /**
     * Initialize the recorder. Ensures existence of the data dir and schedules the periodic pruning of recordings
     * on disk.
     */
    protected void init(GatewayContext context) {
        this.context = context;
        try {
            dataDir = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), "sfc/recording");
            // mkdirs returning false is only an error when the directory still does not exist
            // afterwards.
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                throw new Exception("Recording directory does not exist, and cannot be created");
            }

            long start = System.currentTimeMillis();
            // Pruning runs every 60000 ms. Each pass also rebuilds the index, so the index stays
            // empty until the first pass runs.
            context.getExecutionManager().register(EXEC_OWNER, "fileprune", this::pruneRecordings, 60000);

            logger.debug(String.format("SFC recorder sucessfully started. Index built in %s. Prune age: %s ms, max files: %s",
                FormatUtil.formatDurationSince(start), maxFileAgeMS, maxFilesPerChart));
            // enabled is set only after setup succeeds. If anything above throws, every public
            // method stays a no-op.
            enabled = true;
        } catch (Exception e) {
            logger.error("Error initializing SFC execution recorder. Chart execution recording will not be available.");
        }
    }

    public void shutdown() {
        if (context != null) {
            context.getExecutionManager().unRegisterAll(EXEC_OWNER);
        }
        // Closing every active writer flushes any buffered JSON to disk. The active map itself is
        // not cleared.
        synchronized (recordings) {
            activeRecordings.values().forEach(Recording::close);
            recordings.clear();
        }

        logger.debug("Chart recorder shut down.");
    }

    protected String getFileExtension() {
        return JSON_EXT;
    }

    protected void putInIndexStructures(RecordingMeta rm) {
        synchronized (indexLock) {
            // One recording is one entry, whether it was indexed when it began or read back from
            // its file, whose first event is a little later: the later one replaces the earlier.
            RecordingMeta earlier = recordings.put(rm.getInstanceId(), rm);
            if (earlier != null) {
                chartToInstance.get(earlier.getChartMeta().getChartPath().toLowerCase()).remove(earlier);
            }
            // Chart paths are lowercased as keys, so paths that differ only in case share one set
            // of recordings and one per-chart limit.
            chartToInstance
                .computeIfAbsent(rm.getChartMeta().getChartPath().toLowerCase(), k -> new TreeSet<>())
                .add(rm);
        }
    }

    /**
     * Re-walk the file system and add every recording found there to the index.
     */
    protected void rebuildIndexFromDisk() {
        long t0 = System.nanoTime();
        long count = 0;
        // Only plain files are read. Subdirectories of the data dir are skipped.
        try (DirectoryStream<Path> paths =
                 Files.newDirectoryStream(dataDir.toPath(), candidate -> !Files.isDirectory(candidate))) {

            for (Path path : paths) {
                try {
                    Recording r = createFor(path.toFile());
                    if (r != null) {
                        r.loadMetaFromFile();
                        putInIndexStructures(r.getMeta());
                    }
                } catch (Exception e) {
                    logger.debugf("Unable to load recording from '%s'", path);
                } finally {
                    // The count includes files that failed to load, so the logged total is the
                    // number of files tried.
                    count++;
                }
            }
        } catch (Exception e) {
            logger.error("Unable to rebuild index from disk", e);
        }

        long t1 = System.nanoTime();
        logger.debugf("Re-built index from %d files in %s", count, FormatUtil.formatDuration(Duration.ofNanos(t1 - t0).toMillis()));
    }

    protected void pruneRecordings() {
        // Track 3 lists of files/keys that need attention.
        // Case 1: Have index record, but don't have on-disk file, purge metadata
        // Case 2: Have index record, have on-disk file, but file is older than max-age, or there are more than max-files for the chart. Purge metadata AND disk file
        // Case 3: No recordings left for the chart. No reason to keep metadata index for this chart
        List<UUID> toRemove = new ArrayList<>(); // case 1
        TreeSet<RecordingMeta> toRemoveFromDisk = new TreeSet<>(); // case 2
        List<String> keysToRemove = new ArrayList<>(); // case 3

        long t0 = System.nanoTime();
        int removed = 0;

        try {
            // The index is refilled from disk before every prune, so files written by earlier runs
            // are counted against the per-chart limits too.
            rebuildIndexFromDisk();
            synchronized (indexLock) {
                final Date maxAge = new Date(System.currentTimeMillis() - maxFileAgeMS.get());
                for (Map.Entry<String, TreeSet<RecordingMeta>> e : chartToInstance.entrySet()) {
                    TreeSet<RecordingMeta> recs = e.getValue();
                    Iterator<RecordingMeta> it = recs.iterator();
                    while (it.hasNext()) {
                        RecordingMeta rm = it.next();
                        // Case 1 is handled first so that files already gone from disk do not
                        // count toward the max-files limit below.
                        if (!GatewayUtils.getSubFile(dataDir, rm.getFile()).exists()) {
                            logger.tracef("Purging recording for chart '%s' (%s) which no longer exists on disk",
                                rm.getChartMeta().getChartPath(), rm.getInstanceId());
                            it.remove();
                            toRemove.add(rm.getInstanceId());
                        }
                    }

                    // Files are removed oldest-first from the sorted set until the count is within
                    // maxFilesPerChart; past that, files older than the max age are also removed,
                    // but at least minFilesPerChart (1) recordings always stay. With max 10, min 1
                    // and a 4 hour age, a chart with 12 recordings loses its 2 oldest, then keeps
                    // dropping any older than 4 hours until only 1 is left.
                    while (recs.size() > maxFilesPerChart.get() || (recs.size() > minFilesPerChart.get() && recs.first().getRunStart().before(maxAge))) {
                        RecordingMeta rm = recs.pollFirst();
                        if (rm != null) {
                            logger.tracef("Purging recording for chart '%s' (%s)", rm.getChartMeta().getChartPath(), rm.getInstanceId());
                            toRemoveFromDisk.add(rm);
                        }
                    }

                    if (recs.isEmpty()) {
                        keysToRemove.add(e.getKey());
                    }
                }

                // purge from index in memory
                for (String k : keysToRemove) {
                    chartToInstance.remove(k);
                }
                for (UUID id : toRemove) {
                    recordings.remove(id);
                }
                for (RecordingMeta rm : toRemoveFromDisk) {
                    recordings.remove(rm.getInstanceId());
                }
            }

            // purge from disk
            for (RecordingMeta rm : toRemoveFromDisk) {
                File file = GatewayUtils.getSubFile(dataDir, rm.getFile());
                logger.tracef("Deleting recording file from disk: %s", file);
                try {
                    FileUtils.forceDelete(file);
                    removed++;
                } catch (Exception e) {
                    logger.error(String.format("Error attempting to prune recording file: %s", file), e);
                }
            }
            long t1 = System.nanoTime();
            logger.debugf("Complete pruning process removed %d files and completed in %s",
                removed, FormatUtil.formatDuration(Duration.ofNanos(t1 - t0).toMillis()));
        } catch (Exception e) {
            logger.error("Error pruning SFC recording files.", e);
        }
    }

    /**
     * Examine the index of recordings and provide a list of chart execution "instance" metadata records.
     *
     * @param start              only return records starting after this time
     * @param end                only return records starting before this time
     * @param chartPathFilter    any non-blank value will limit returned records to those matching this chart path
     * @param instanceUuidFilter any non-blank value will limit the list to records matching this instance, ignoring any other filters
     * @return list of matching chart instance recording meta records.
     */
    public List<RecordingMeta> browseRecordings(Date start, Date end, String chartPathFilter, String instanceUuidFilter) {
        List<RecordingMeta> matched = new ArrayList<>();

        synchronized (indexLock) {
            if (!StringUtils.isBlank(instanceUuidFilter)) {
                // An instance filter that is not a valid UUID throws IllegalArgumentException from
                // here, and the other filters are ignored.
                UUID id = UUID.fromString(instanceUuidFilter);
                RecordingMeta ret = recordings.get(id);
                if (ret != null) {
                    matched.add(ret);
                }
            } else {
                for (RecordingMeta m : recordings.values()) {
                    // Both time bounds are exclusive: a record whose run start equals start or end
                    // is left out.
                    boolean ok = start == null || start.before(m.getRunStart());
                    ok = ok && (end == null || end.after(m.getRunStart()));
                    ok = ok && (StringUtils.isBlank(chartPathFilter) || chartPathFilter.equalsIgnoreCase(m.getChartMeta().getChartPath()));

                    if (ok) {
                        matched.add(m);
                    }
                }
            }
        }

        // Verify the underlying recording files still exist before returning the results
        return matched.stream()
            .filter(rm -> GatewayUtils.getSubFile(dataDir, rm.getFile()).exists())
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Creates a recording for the specified file.
     *
     * @param f file to create recording abstraction for
     * @return data recording/playback interface implementation based on the file extension.
     */
    protected Recording createFor(File f) {
        String ext = FilenameUtils.getExtension(f.toString());
        if (TAPE_EXT.equalsIgnoreCase(ext)) {
            return new FileRecording(f);
        } else if (JSON_EXT.equalsIgnoreCase(ext)) {
            return new JsonFileRecording(f);
        }
        // Files with any other extension throw here. rebuildIndexFromDisk catches that, logs it at
        // debug level and skips the file.
        throw new IllegalArgumentException(String.format("Unknown file format '%s'", ext));
    }

    /**
     * Reconstruct a chart metadata object from the serialized chart-scope JSON representation
     *
     * @throws Exception on missing/invalid data in the JSON
     */
    protected RecordingMeta.ChartMeta chartMetaFor(JSONObject chartScope) throws Exception {
        String chartPath = chartScope.getString("chartPath");
        UUID instanceId = UUID.fromString(chartScope.getString("instanceId"));

        RecordingMeta.ChartMeta parent = null;
        {
            // A parent entry counts only if it is present, not JSON null and has an instanceId.
            // The method then recurses, so the whole ancestor chain is rebuilt.
            JSONObject parentScope = chartScope.has("parent") && !chartScope.isNull("parent") ? chartScope.getJSONObject("parent") : null;
            if (parentScope != null && parentScope.has("instanceId")) {
                parent = chartMetaFor(parentScope);
            }
        }

        return new RecordingMeta.ChartMeta(chartPath, instanceId, parent);
    }

    /**
     * Load all data from a recording file, and return a playback "timeline" instance for the file data.
     *
     * @param file name of the file to load
     * @return event timeline instance representing the loaded data
     * @throws Exception if there is an issue opening the file, or an unknown issue deserializing the data.
     */
    public EventTimeline loadRecording(String file) throws Exception {
        List<Event> events = new ArrayList<>();
        // This throws for unknown extensions. Tape recordings give a null reader, so they load as
        // an empty timeline.
        try (RecordingReader r = createFor(GatewayUtils.getSubFile(dataDir, file)).getReader()) {
            if (r != null) {
                Event e;
                // Reading stops at the first null, which marks the end of the file. A line that
                // fails to parse throws out of this method.
                do {
                    e = r.readNext();
                    if (e != null) {
                        events.add(e);
                    }
                } while (e != null);
            }
        }
        return new EventTimeline(events);
    }

    protected Recording getRecording(UUID chart) {
        synchronized (activeRecordings) {
            // Unknown or finished instances get the shared no-op recording, so record calls never
            // need a null check.
            return activeRecordings.getOrDefault(chart, noOp);
        }
    }

    public boolean isRecording(UUID chart) {
        // The enabled flag is checked as well, because a disabled recorder has no active
        // recordings and every lookup returns the no-op.
        return enabled && getRecording(chart).isRecording();
    }

    /**
     * Notifies the recorder that a chart has started, so it should begin recording events. Further calls to
     * {@link #recordEvent(UUID, Event)} and {@link #recordChartStatus(UUID, ChartStatus)} for this chart instance will
     * be written to the recording until {@link #finishRecording(UUID)} is called.
     * <p>
     * This method will encode the provided chart status as the first event in the recording, in a new recording file.
     *
     * @param chart blob of chart scope and state information to serialize as the initial event in the log
     */
    public void beginRecording(ChartStatus chart) {
        // A disabled recorder never touches dataDir, which stays null unless init succeeded.
        if (chart == null || !enabled) {
            return;
        }

        UUID id = null;
        Recording r;
        try {
            JSONObject chartScope = chart.getChartScopeJson();
            String instance = chartScope.getString("instanceId");
            String path = chartScope.getString("chartPath");

            if (StringUtils.isBlank(instance) || StringUtils.isBlank(path)) {
                logger.warnf("Received start event for invalid chart status: %s", chart);
                return;
            }

            id = UUID.fromString(instance);
            // The file is named by the instance id, so a second begin for the same instance writes
            // to the same file and truncates it.
            File f = GatewayUtils.getSubFile(dataDir, String.format("%s.%s", instance, getFileExtension()));
            RecordingMeta meta = new RecordingMeta(f.getName(), id, new Date(), chartMetaFor(chartScope));

            // Every new recording is written as line-delimited JSON, whatever the extension, to
            // match getFileExtension. Tape files are only ever picked up during index rebuilds.
            r = new JsonFileRecording(meta, f);
            // The chart status must be the first event written. loadMetaFromFile rebuilds the
            // metadata from that first line and rejects files that start with anything else.
            r.record(new ChartStatusEvent(chart));

            // The file is indexed only after its first event has been recorded. If anything before
            // this throws, the file is never indexed here.
            putInIndexStructures(meta);

            logger.debugf("Started recording chart instance '%s' to file '%s'", id, f);
        } catch (Exception e) {
            logger.error("Unable to create recording file. Chart execution will not be recorded.", e);
            // A failure after the id was parsed still registers the no-op recording, so later
            // record calls for this chart quietly do nothing.
            r = noOp;
        }

        // The id stays null when the instance id is missing or fails to parse; then nothing is
        // registered and getRecording falls back to the shared no-op.
        if (id != null) {
            activeRecordings.put(id, r);
        }
    }

    /**
     * Record an update to the specified chart. This will immediately serialize the provided status into the active
     * recording for the identified chart.
     *
     * @param chartInstance instance id of a chart previously passed to {@link #beginRecording(ChartStatus)}.
     * @param status        status event to store in the recording
     */
    public void recordChartStatus(UUID chartInstance, ChartStatus status) {
        getRecording(chartInstance).record(new ChartStatusEvent(status));
    }

    /**
     * Record an incoming message event to the specified chart. This will immediately serialize the message into the active
     * recording for the identified chart.
     *
     * @param chartInstance instance id of a chart previously passed to {@link #beginRecording(ChartStatus)}.
     * @param event         message event to store into the recording
     */
    public void recordEvent(UUID chartInstance, Event event) {
        getRecording(chartInstance).record(event);
    }

    /**
     * Marks the end of a recording for the provided chart.
     *
     * @param chartInstance instance id of a chart previously passed to {@link #beginRecording(ChartStatus)}.
     */
    public void finishRecording(UUID chartInstance) {
        if (!enabled) return;

        // Removing the entry first means later record calls for this instance fall through to the
        // no-op, even if close fails.
        Recording r = activeRecordings.remove(chartInstance);
        if (r != null) {
            r.close();
        }

        logger.debugf("Finishing recording instance %s. Found? %s", chartInstance, r != null);
    }

    /**
     * Underlying abstraction representing a specific recording "file".
     */
    protected abstract class Recording {
        File file;
        RecordingMeta meta;

        private Recording() {
            // Only accessible as subclass
        }

        public Recording(File file) {
            this.file = file;
        }

        public Recording(RecordingMeta meta) {
            this.meta = meta;
            // Only the file name from the metadata is used, so the path resolves against the
            // working directory, not dataDir.
            this.file = new File(meta.getFile());
        }

        public Recording(RecordingMeta meta, File file) {
            this.meta = meta;
            this.file = file;
        }

        /**
         * Return the "meta" record for this recording, if one has been created
         */
        public RecordingMeta getMeta() {
            return meta;
        }

        /**
         * Record a new event for the active recording. Calls the underlying subclass-specific implementation, and
         * logs any exceptions that result from the call.
         */
        public final void record(Event event) {
            try {
                doRecord(event);
            } catch (Exception e) {
                logger.error("Error recording chart event.", e);
            }
        }

        protected void doRecord(Event event) throws Exception {
            // no-op
        }

        /**
         * @return whether this "recording" instance is active and receiving events. Only the no-op recorder should return false.
         */
        public boolean isRecording() {
            return true;
        }

        /**
         * A place for subclasses to close open files or notify associated components when no more events will be recorded.
         * It is also called on shutdown as a cleanup method.
         */
        public void close() {
            // no-op
        }

        /**
         * @return an event reader for this recording. Will return <code>null</code> if this recording does not support reading events
         */
        @Nullable
        abstract RecordingReader getReader() throws Exception;

        /**
         * Create a reader and load metadata for the file. The first read will call {@link #chartMetaFor(JSONObject)} on the
         * files serialized {@link ChartStatusEvent}, which is assumed to be the first event serialized.
         */
        public void loadMetaFromFile() {
            try (RecordingReader rdr = getReader()) {
                if (rdr == null) {
                    logger.warn(String.format("Unable to load reader for file '%s'", file));
                } else {
                    // A file with no lines gives null here, which fails the instanceof check and
                    // is reported as an illegal format.
                    Event first = rdr.readNext();
                    if (first instanceof ChartStatusEvent) {
                        ChartStatusEvent chartEvent = (ChartStatusEvent) first;
                        JSONObject chartScope = chartEvent.getStatus().getChartScopeJson();
                        if (chartScope == null) {
                            throw new Exception(String.format("Illegal file format. Invalid 'chart status' event at start of file. File: %s", file));
                        } else {
                            meta = new RecordingMeta(file.getName(),
                                UUID.fromString(chartScope.getString("instanceId")),
                                new Date(first.getTimestamp()),
                                chartMetaFor(chartScope));
                        }
                    } else {
                        throw new Exception(String.format("Illegal file format. Expected 'chart status' event at start of file. File: %s", file));
                    }
                }
            } catch (Exception e) {
                // On any failure meta is left unchanged, null for recordings built from a file.
                // Putting that null meta into the index then throws, and the rebuild skips the
                // file.
                logger.errorf("Error creating event reader for file '%s'", file, e);
            }
        }
    }

    /**
     * Core abstraction representing an object that can iterate over an event recording "file".
     */
    protected interface RecordingReader extends AutoCloseable {
        /**
         * Get the next event from the underlying recording
         *
         * @return the next event, or <code>null</code> if no more events are available.
         * @throws Exception if there is an issue reading the next event
         */
        Event readNext() throws Exception;

        /**
         * Allow reading resources to close
         */
        @Override
        void close();
    }

    /**
     * File tape-based recording implementation. Backs each recording with a local queue file, and uses the java-serialized form
     * of the provided events as the payload. This implementation does not support reading events back.
     */
    protected class FileRecording extends Recording {
        FileObjectQueue<Event> queue = null;
        /**
         * This field hides Recording.file, and only this copy is set. The inherited file stays
         * null.
         */
        File file;

        public FileRecording(File file) {
            this.file = file;
        }

        protected ObjectQueue<Event> getQueue() throws IOException {
            if (queue == null) {
                // The queue file is opened on the first write, so a recording that never gets an
                // event creates no file.
                queue = new FileObjectQueue<>(file, new SerializedConverter<>());
            }

            return queue;
        }

        @Override
        public void doRecord(Event event) throws Exception {
            getQueue().add(event);
        }

        @Override
        public void close() {
            if (queue != null) {
                queue.close();
                // Clearing the field makes a later write reopen the queue, and makes a second
                // close harmless.
                queue = null;
            }
        }

        @Nullable
        @Override
        RecordingReader getReader() {
            return null;
        }
    }

    /**
     * File-based recording implementation which uses line-by-line JSON object representation of the provided {@link Event} instances.
     */
    protected class JsonFileRecording extends Recording {
        PrintWriter w = null;
        boolean errored = false;

        public JsonFileRecording(File file) {
            super(file);
        }

        public JsonFileRecording(RecordingMeta meta) {
            super(meta);
        }

        public JsonFileRecording(RecordingMeta meta, File file) {
            super(meta, file);
        }

        protected boolean ensureOpen() {
            // After one failed open, no further open is tried for this recording, and its later
            // events are dropped.
            if (w == null && !errored) {
                try {
                    // FileWriter truncates any existing file, so reopening replaces the earlier
                    // content.
                    w = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                } catch (IOException e) {
                    logger.error(String.format("Error opening file for writing '%s'", file), e);
                    errored = true;
                }
            }

            return w != null;
        }

        @Override
        protected void doRecord(Event event) throws Exception {
            if (ensureOpen()) {
                w.println(event.toJson());
            }
        }

        @Override
        public void close() {
            if (w != null) {
                // The writer is closed but not cleared, so a write after close goes to a closed
                // PrintWriter and is silently lost.
                w.close();
            }
        }

        @Override
        RecordingReader getReader() throws Exception {
            return new JsonReader();
        }

        /**
         * This reader impl reads information from the JSON file as lines of JSON objects serialized from the original {@link Event}
         * instances.
         */
        protected class JsonReader implements RecordingReader {
            BufferedReader reader;

            public JsonReader() throws Exception {
                reader = new BufferedReader(new FileReader(file));
            }

            @Override
            public Event readNext() throws Exception {
                String line = reader.readLine();
                // Each line holds one complete JSON object. A line that is blank or not valid JSON
                // throws.
                return line == null ? null : Event.createFrom(new JSONObject(line));
            }

            @Override
            public void close() {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    // Clearing the reader makes a second close harmless.
                    reader = null;
                }
            }
        }
    }

    /**
     * Placeholder implementation for a no-op recording.
     */
    protected class NoOpRecording extends Recording {
        public NoOpRecording() {
            super();
        }

        @Override
        public boolean isRecording() {
            // This is the only recording that reports false here; every other kind reports true.
            return false;
        }

        @Nullable
        @Override
        RecordingReader getReader() {
            return null;
        }
    }
}
