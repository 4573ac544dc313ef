/*
 * Tests the gateway's RPC handler, as reached through proxies created by ModuleRPCFactory, and the
 * chart flight recorder. rpc() installs a client session with a user name and permissions, then
 * builds a proxy for the requested interface. The "sfc" permission decides which calls go through.
 * The recorder tests change SFCSettingsRecord through the persistence interface, run or plant
 * recordings as .sfj files under data/sfc/recording, and inspect the results over the RPC. The
 * recorder's private pruneRecordings and putInIndexStructures are called by reflection, so a prune
 * pass or an index insert happens at a known moment.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.launch.GatewayLauncher;
import com.garvozo.sfc.recorder.ChartStateEvent;
import com.garvozo.sfc.recorder.ChartStatusEvent;
import com.garvozo.sfc.recorder.ElementStateEvent;
import com.garvozo.sfc.recorder.Event;
import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.recorder.SfcFlightRecorder;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.scripting.SfcScriptingFunctions;
import com.garvozo.sfc.settings.SFCSettingsRecord;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import static com.garvozo.sfc.TestGateway.action;
import static com.garvozo.sfc.TestGateway.begin;
import static com.garvozo.sfc.TestGateway.chart;
import static com.garvozo.sfc.TestGateway.end;
import static com.garvozo.sfc.TestGateway.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The RPC handler as clients and designers reach it, guarded by the "sfc" permission, and the
 * flight recorder: record each run, prune, browse and load over the RPC.
 */
public class SfcRpcHandlerTest {

    /**
     * Each test gets a new root folder. The first recorder test starts a second gateway on the
     * same root to check that its recordings are found again.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Waits in S1 until chart.go is set. */
    static final String WAITING = chart("Callable", "", begin(), transition("true"),
        action("S1", "def onStart(chart, step):\n\tchart.seen = chart.x"), transition("{chart.go}"), end());

    /**
     * Every gateway here has chart c registered; callers still have to call start() and, if they
     * need it, licensed().
     */
    TestGateway gateway() throws Exception {
        return new TestGateway(folder.getRoot().toPath()).withChart("c", WAITING);
    }

    /**
     * The session is installed through a static setter before the proxy is created. Each call
     * builds a new session for the given user and permissions.
     */
    static <T> T rpc(Class<T> iface, String user, String... permissions) {
        ModuleRPCFactory.setClientSession(new ClientReqSession(user, permissions), TestGateway.PROJECT);
        return ModuleRPCFactory.create(GatewayLauncher.MODULE_ID, iface);
    }

    // ------------------------------------------------------------------ the RPC handler

    @Test
    public void clientCallsReachTheGatewayHandler() throws Exception {
        try (TestGateway gateway = gateway().start().licensed()) {
            SfcRpcFunctions rpc = rpc(SfcRpcFunctions.class, "alice", "sfc");
            // The proxy call runs as alice, so the instance records alice as startedBy, unlike the
            // "system" reported for gateway-script starts.
            UUID id = rpc.startChart("c", new HashMap<>(Map.of("x", 3)));
            TestGateway.await("S1 ran", () -> rpc.getChartStatus(id, false).getChartScopeJson().has("seen"));
            assertEquals("alice", gateway.chartManager().getChart(id).getStartedBy());
            assertEquals(3, ((Number) rpc.getVariables(id).get("seen")).intValue());
            // The path filter "C" matches chart c, so the match ignores case over the RPC too.
            List<ChartInfo> running = rpc.getRunningCharts("C");
            assertEquals(1, running.size());
            assertEquals(ChartStateEnum.Running, running.get(0).getChartState());

            rpc.cancelChart(id);
            gateway.awaitState(id, ChartStateEnum.Canceled);
        }
    }

    @Test
    public void sessionWithoutThePermissionIsRefused() throws Exception {
        try (TestGateway gateway = gateway().start().licensed()) {
            // The chart is started directly on the chart manager, bypassing the RPC permission
            // check.
            UUID id = gateway.chartManager().startChart(TestGateway.PROJECT, "c", new HashMap<>(Map.of("x", 1)), "test");
            gateway.awaitState(id, ChartStateEnum.Running);
            // the client's scripting interface, as ClientScriptingFunctions asks for it
            SfcScriptingFunctions rpc = rpc(SfcScriptingFunctions.class, "bob");
            assertEquals(1, rpc.getRunningCharts().size());   // not protected
            // Each protected call must fail with a SecurityException naming the user and the
            // missing permission.
            for (ThrowingRunnable call : List.<ThrowingRunnable>of(
                () -> rpc.startChart(TestGateway.PROJECT, "c", new HashMap<>()),
                () -> rpc.cancelChart(id),
                () -> rpc.pauseChart(id),
                () -> rpc.redundantCheckpoint(id))) {
                SecurityException e = assertThrows(SecurityException.class, call);
                assertTrue(e.getMessage(), e.getMessage().contains("'bob' lacks the 'sfc' permission"));
            }
            // The refused calls changed nothing: there is still one instance, and it is still
            // Running.
            assertEquals(1, gateway.chartManager().getRunningCharts().size());
            assertEquals(ChartStateEnum.Running, gateway.state(id));

            // Once the gateway is closed, even the unprotected call through the existing proxy
            // throws IllegalStateException.
            gateway.close();
            assertThrows(IllegalStateException.class, rpc::getRunningCharts);
        }
    }

    // ------------------------------------------------------------------ the flight recorder

    static void recording(TestGateway gateway, boolean enabled, int perChart, int age, TimeUnits units) {
        // Loads the settings record with id 0, sets four recorder fields (enabled, recordings per
        // chart, prune age, prune age unit) and saves the record.
        PersistenceInterface persistence = gateway.context.getPersistenceInterface();
        SFCSettingsRecord settings = persistence.find(SFCSettingsRecord.META, 0L);
        settings.setValue(SFCSettingsRecord.ChartRecordingEnabled, enabled);
        settings.setInt(SFCSettingsRecord.RecordingsPerChart, perChart);
        settings.setInt(SFCSettingsRecord.PruneAge, age);
        settings.setValue(SFCSettingsRecord.PruneAgeUnits, units);
        persistence.save(settings);
    }

    /** Runs chart c to its end and waits until its recording is closed. */
    static UUID run(TestGateway gateway, int x) throws Exception {
        // go is passed as true, so chart c runs straight through S1 to Stopped. Waiting until
        // isRecording is false ensures that the recording file has been closed before the caller
        // reads or prunes it.
        UUID id = gateway.chartManager().startChart(TestGateway.PROJECT, "c", new HashMap<>(Map.of("x", x, "go", true)), "test");
        gateway.awaitState(id, ChartStateEnum.Stopped);
        TestGateway.await("recording closed", () -> !gateway.chartManager().getChartRecorder().isRecording(id));
        return id;
    }

    static List<UUID> ids(List<RecordingMeta> metas) {
        return metas.stream().map(RecordingMeta::getInstanceId).collect(Collectors.toList());
    }

    @Test
    public void runsAreRecordedBrowsedLoadedAndPrunedByCount() throws Exception {
        UUID first;
        UUID second;
        UUID third;
        UUID fourth;
        // Recordings are named <instanceId>.sfj in this folder, which lets the test find and edit
        // each run's file.
        Path dir = folder.getRoot().toPath().resolve("data/sfc/recording");
        try (TestGateway gateway = gateway().start().licensed()) {
            // The limit is 2 recordings per chart with a 7-day age, so only the count limit can
            // prune these four fresh runs.
            recording(gateway, true, 2, 7, TimeUnits.DAY);
            first = run(gateway, 1);
            second = run(gateway, 2);
            third = run(gateway, 3);
            fourth = run(gateway, 4);

            SfcRpcFunctions rpc = rpc(SfcRpcFunctions.class, "alice", "sfc");
            // Recordings are listed oldest run first.
            List<RecordingMeta> all = rpc.browseRecordings(null, null, "C", null);
            assertEquals(List.of(first, second, third, fourth), ids(all));
            assertEquals("c", all.get(2).getChartMeta().getChartPath());
            // The fourth argument filters by instance id, given as a string.
            assertEquals(List.of(second), ids(rpc.browseRecordings(null, null, null, second.toString())));
            // Using the first run's start as the second argument gives an empty list.
            assertTrue(rpc.browseRecordings(null, all.get(0).getRunStart(), null, null).isEmpty());

            EventTimeline timeline = rpc.loadRecording(all.get(2).getFile());
            List<Event> events = timeline.getEvents();
            // The first event is a chart status that carries both the chart model and the scope,
            // whose instanceId names the third run.
            ChartStatusEvent head = (ChartStatusEvent) events.get(0);
            assertEquals(third.toString(), head.getStatus().getChartScopeJson().getString("instanceId"));
            assertTrue("the first status carries the chart model", head.getStatus().getModel().isPresent());
            List<ChartStateEnum> states = events.stream().filter(e -> e instanceof ChartStateEvent)
                .map(e -> ((ChartStateEvent) e).getCurrentState()).collect(Collectors.toList());
            assertEquals(List.of(ChartStateEnum.Starting, ChartStateEnum.Running), states.subList(0, 2));
            assertTrue(events.stream().anyMatch(e -> e instanceof ElementStateEvent));
            ChartStatusEvent last = (ChartStatusEvent) timeline.getEndEvent();
            // The end event holds the final scope: the third run was started with x=3, and S1
            // copied that into seen.
            assertEquals(3, last.getStatus().getChartScopeJson().getInt("seen"));

            // a run is indexed as it begins, and its file's opening event is stamped a moment later: here 1 ms
            for (UUID id : List.of(first, second, third, fourth)) {
                Path file = dir.resolve(id + ".sfj");
                Matcher stamp = Pattern.compile("\"timestamp\":(\\d+)").matcher(Files.readString(file));
                assertTrue(stamp.find());
                Files.writeString(file, stamp.replaceFirst("\"timestamp\":" + (Long.parseLong(stamp.group(1)) + 1)));
            }
            // the host's scheduler prunes every minute; here the pass runs now
            Method prune = SfcFlightRecorder.class.getDeclaredMethod("pruneRecordings");
            prune.setAccessible(true);
            prune.invoke(gateway.chartManager().getChartRecorder());
            try (Stream<Path> files = Files.list(dir)) {
                // With a limit of 2, the two oldest runs (first and second) are deleted from disk
                // and from the index.
                assertEquals(Set.of(third + ".sfj", fourth + ".sfj"), files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
            }
            assertEquals(List.of(third, fourth), ids(rpc.browseRecordings(null, null, "c", null)));
        }

        // the next start finds the recordings on disk
        try (TestGateway gateway = new TestGateway(folder.getRoot().toPath()).start()) {
            SfcRpcFunctions rpc = rpc(SfcRpcFunctions.class, "alice", "sfc");
            TestGateway.await("index read from disk", () -> rpc.browseRecordings(null, null, "c", null).size() == 2);
            assertEquals(List.of(third, fourth), ids(rpc.browseRecordings(null, null, "c", null)));
        }
    }

    @Test
    public void runsBegunTogetherStayOneIndexEntryEach() throws Exception {
        Path dir = folder.getRoot().toPath().resolve("data/sfc/recording");
        // Fixed ids make the expected order readable. Run 0 and run 1 both begin at now, but run
        // 0's file opens at now+1, so file time order is id 2, id 1, id 3.
        List<UUID> ids = List.of(new UUID(0, 1), new UUID(0, 2), new UUID(0, 3));
        long now = System.currentTimeMillis();
        long[] begun = {now, now, now + 2};
        long[] opened = {now + 1, now, now + 2};
        try (TestGateway gateway = gateway().start().licensed()) {
            recording(gateway, true, 3, 7, TimeUnits.DAY);
            SfcFlightRecorder recorder = gateway.chartManager().getChartRecorder();
            // three runs of c begin within 2 ms and are indexed as they begin; the first one's file opens 1 ms later
            Method index = SfcFlightRecorder.class.getDeclaredMethod("putInIndexStructures", RecordingMeta.class);
            index.setAccessible(true);
            for (int i = 0; i < 3; i++) {
                UUID id = ids.get(i);
                // The file is written before the index insert, so anything the recorder reads from
                // the file during indexing is already there.
                Files.writeString(dir.resolve(id + ".sfj"), opening(id, "c", opened[i]));
                // The RecordingMeta is built from the file name, the instance id, the begin time
                // and chart path "c".
                index.invoke(recorder, new RecordingMeta(id + ".sfj", id, new Date(begun[i]), new RecordingMeta.ChartMeta("c", id, null)));
            }
            Method prune = SfcFlightRecorder.class.getDeclaredMethod("pruneRecordings");
            prune.setAccessible(true);
            prune.invoke(recorder);
            // read back from their files, the three are still three, within the limit: none is pruned
            assertEquals(List.of(ids.get(1), ids.get(0), ids.get(2)), ids(recorder.browseRecordings(null, null, "c", null)));
        }
    }

    /** One line of a recording file: the chart status that opens it. */
    static String opening(UUID id, String chartPath, long timestamp) {
        // Builds one newline-terminated JSON line, a chartstatus event whose chartScope carries
        // the instance id and chart path. This is the opening line the recorder reads from a
        // recording file.
        return "{\"type\":\"chartstatus\",\"timestamp\":" + timestamp + ",\"state\":\"Running\",\"elementStatus\":{},"
            + "\"chartScope\":{\"instanceId\":\"" + id + "\",\"chartPath\":\"" + chartPath + "\"}}\n";
    }

    @Test
    public void recordingFolderOverItsLimits() throws Exception {
        Path dir = folder.getRoot().toPath().resolve("data/sfc/recording");
        Files.createDirectories(dir.resolve("sub"));
        long day = TimeUnits.toMillis(1, TimeUnits.DAY);
        UUID old = UUID.randomUUID();
        UUID older = UUID.randomUUID();
        UUID recent = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // Chart c gets recordings aged 3 days, 2 days and one minute, and chart d gets one
        // 3-day-old recording. An empty .sfj, a non-.sfj file, a .sfj whose first event is not a
        // chartstatus, and a subdirectory are also planted.
        Files.writeString(dir.resolve(older + ".sfj"), opening(older, "c", System.currentTimeMillis() - 3 * day));
        Files.writeString(dir.resolve(old + ".sfj"), opening(old, "c", System.currentTimeMillis() - 2 * day));
        Files.writeString(dir.resolve(recent + ".sfj"), opening(recent, "c", System.currentTimeMillis() - 60_000));
        Files.writeString(dir.resolve(other + ".sfj"), opening(other, "d", System.currentTimeMillis() - 3 * day));
        Files.writeString(dir.resolve("empty.sfj"), "");
        Files.writeString(dir.resolve("notes.txt"), "not a recording");
        Files.writeString(dir.resolve("bad.sfj"), "{\"type\":\"chartevent\",\"timestamp\":1}\n");

        try (TestGateway gateway = gateway().start().licensed()) {
            // Up to 5 per chart and an age limit of 1 hour. No prune is invoked here, so the test
            // waits for the scheduler's pass.
            recording(gateway, true, 5, 1, TimeUnits.HOUR);
            SfcRpcFunctions rpc = rpc(SfcRpcFunctions.class, "alice", "sfc");
            // older than an hour goes, but the chart's newest and a chart's only recording stay
            TestGateway.await("pruned by age", () -> !Files.exists(dir.resolve(old + ".sfj"))
                && !Files.exists(dir.resolve(older + ".sfj")));
            // Only recent is left for c, since it is the chart's newest, and other stays as d's
            // only recording. The list is ordered oldest first.
            assertEquals(List.of(other, recent), ids(rpc.browseRecordings(null, null, null, null)));
            for (String kept : List.of("empty.sfj", "notes.txt", "bad.sfj", "sub")) {
                assertTrue(kept, Files.exists(dir.resolve(kept)));
            }

            // The planted file has a single event, its opening chart status.
            assertEquals(1, rpc.loadRecording(recent + ".sfj").getEvents().size());
            // A name without .sfj is rejected, a path leading out of the recording folder is
            // rejected, a missing file gives FileNotFoundException, and an instance-id filter that
            // is not a UUID is rejected.
            assertThrows(IllegalArgumentException.class, () -> rpc.loadRecording("notes.txt"));
            assertThrows(IllegalArgumentException.class, () -> rpc.loadRecording("../localdb/sfcsettings.json"));
            assertThrows(FileNotFoundException.class, () -> rpc.loadRecording("missing.sfj"));
            assertThrows(IllegalArgumentException.class, () -> rpc.browseRecordings(null, null, null, "not-a-uuid"));

            // recording off: runs leave nothing behind
            recording(gateway, false, 5, 1, TimeUnits.HOUR);
            UUID id = run(gateway, 1);
            assertFalse(Files.exists(dir.resolve(id + ".sfj")));
        }
    }
}
