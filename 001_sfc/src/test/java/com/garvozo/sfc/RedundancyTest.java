/*
 * Exercises the SFC runtime state provider for a redundant pair, with the master and the backup as
 * two gateways run one after the other. Each node has its own data folder whose
 * redundancy.properties gives its role. playStateChange stands in for the host's role and activity
 * changes. The master's full state, sent through Java serialization, and its posted updates are
 * kept after the master closes, then fed to the backup in the order the host would use. The
 * takeover test sets two delay system properties before the backup starts, and an @After method
 * clears them so they cannot reach other tests in the same JVM.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.gateway.redundancy.RuntimeStateManager;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;
import com.garvozo.sfc.web.RedundantChartScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.garvozo.sfc.TestGateway.action;
import static com.garvozo.sfc.TestGateway.begin;
import static com.garvozo.sfc.TestGateway.chart;
import static com.garvozo.sfc.TestGateway.end;
import static com.garvozo.sfc.TestGateway.script;
import static com.garvozo.sfc.TestGateway.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Redundancy. Two nodes of a pair run one after the other in this JVM; the master's full
 * state (serialized as over the wire) and what it posts for its peer are handed to the backup as
 * the host would.
 */
public class RedundancyTest {

    /**
     * The key under which the SFC provider is registered with the runtime state manager and under
     * which state is received.
     */
    static final String ID = SfcRuntimeStateProvider.ID;

    /** Waits in S1 for chart.go; its failover script steers the restart by the chart's own variables. */
    static final String SYNC = chart("Callable",
        script("onstart", "def onStart(chart):\n\tchart.starts = chart.starts + 1")
            + script("onredundantfailover", "def onRedundantFailover(chart, activeSteps, restartAction):\n"
            + "\tchart.failedOver = len(activeSteps)\n\trestartAction.goto = chart.target\n\trestartAction.cancel = chart.drop"),
        begin(), transition("true"), action("S1", "def onStart(chart, step):\n\tchart.s1 = True"), transition("{chart.go}"), end())
        .replace("<sfc ", "<sfc redundant-sync='true' persist-state='false' ");

    /**
     * A RunAlways chart that waits in S1 until chart.go is set; unlike SYNC it carries no
     * redundancy sync attribute.
     */
    static final String ALWAYS = chart("RunAlways", "", begin(), transition("true"), action("S1", "def onStart(chart, step):\n\tchart.s1 = True"),
        transition("{chart.go}"), end());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void delays() {
        // The takeover test sets these properties; clearing them keeps later tests on their own
        // values.
        System.clearProperty("ignition.sfc.redundantpeerdelay");
        System.clearProperty("ignition.sfc.statusremovaldelay");
    }

    /** A node of a redundant pair in that role (as its data folder's settings say), started and licensed. */
    TestGateway node(String name, NodeRole role, String path, String xml) throws Exception {
        // Each node gets a subfolder of its own, so the master and the backup never share data
        // files.
        TestGateway gateway = new TestGateway(folder.getRoot().toPath().resolve(name)).withChart(path, xml);
        Files.createDirectories(gateway.data);
        // The role is written by its enum name, for example role=Master.
        Files.writeString(gateway.data.resolve("redundancy.properties"), "enabled=true\nrole=" + role + "\n");
        return gateway.start().licensed();
    }

    static RuntimeStateManager runtime(TestGateway gateway) {
        return gateway.context.getRedundancyManager().getRuntimeStateManager();
    }

    /**
     * Round-trips the payload through Java serialization, so the backup receives copies just as it
     * would over a connection. Any part of the payload that is not serializable makes writeObject
     * throw here.
     */
    static Serializable overTheWire(Serializable payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(payload);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Serializable) in.readObject();
        }
    }

    /**
     * Starts the sync chart with starts at 0 (onStart raises it to 1), the failover goto target,
     * the cancel flag, and go false, which holds the chart in S1. The method waits until S1 has
     * run, so any later state includes an active step.
     */
    static UUID start(TestGateway gateway, String target, boolean drop) throws Exception {
        Map<String, Object> params = new HashMap<>(Map.of("starts", 0, "target", target, "drop", drop, "go", false));
        UUID id = gateway.chartManager().startChart(TestGateway.PROJECT, "sync", params, "test");
        TestGateway.await("S1 ran", () -> gateway.chartManager().getChart(id).getChartScope().containsKey("s1"));
        return id;
    }

    static Object variable(ChartInstance chart, String name) {
        return chart.getChartScope().get(name);
    }

    @Test
    public void backupHoldsTheMastersChartsAndTakesOver() throws Exception {
        UUID kept;
        UUID misled;
        UUID dropped;
        UUID done;
        Serializable fullState;
        List<RuntimeStatePayload> updates;
        try (TestGateway master = node("master", NodeRole.Master, "sync", SYNC)) {
            // The master is made active first; a node does not start charts before the pair has
            // settled which node is active.
            master.context.getRedundancyManager().playStateChange(true, NodeRole.Master, ActivityLevel.Active);
            // Four instances differ only in their failover inputs: kept resumes, misled is sent to
            // a step that does not exist, dropped asks to be cancelled, and done finishes on the
            // master after the full state is taken.
            kept = start(master, "", false);
            misled = start(master, "Nowhere", false);
            dropped = start(master, "", true);
            done = start(master, "", false);

            // the backup connects: the host hands it the master's full state, then what follows
            fullState = overTheWire(runtime(master).getProvider(ID).getFullState());
            runtime(master).clearPostedUpdates();
            // The variable is set and then checkpointed, which posts it so that k reaches the
            // peer.
            master.script("system.sfc.setVariable('" + kept + "', 'k', 7)\nsystem.sfc.redundantCheckpoint('" + kept + "')");
            master.script("system.sfc.setVariable('" + done + "', 'go', True)");
            master.awaitState(done, ChartStateEnum.Stopped);
            // Waits until the master has posted a terminal state change, so the collected updates
            // include done's stop.
            TestGateway.await("stop posted", () -> runtime(master).getPostedUpdates().stream().anyMatch(u ->
                u.getPayload() instanceof RedundantChartStateChange && ((RedundantChartStateChange) u.getPayload()).newChartState.isTerminal()));
            updates = runtime(master).getPostedUpdates();
        }

        // Short delays keep the backup's peer and status-removal waits brief during this test.
        System.setProperty("ignition.sfc.redundantpeerdelay", "1");
        System.setProperty("ignition.sfc.statusremovaldelay", "1");
        try (TestGateway backup = node("backup", NodeRole.Backup, "sync", SYNC)) {
            // All four instances, done included, arrive as RedundantInactive standby copies,
            // because the full state predates done's stop.
            runtime(backup).receiveFullState(ID, fullState);
            ChartInstance keptChart = backup.chartManager().getChart(kept);
            ChartInstance misledChart = backup.chartManager().getChart(misled);
            ChartInstance droppedChart = backup.chartManager().getChart(dropped);
            for (UUID id : List.of(kept, misled, dropped, done)) {
                assertEquals(ChartStateEnum.RedundantInactive, backup.state(id));
            }
            // Replays the master's updates in the order it posted them.
            for (RuntimeStatePayload update : updates) {
                runtime(backup).receiveUpdate(ID, update.getPayload());
            }
            assertEquals(7, ((Number) variable(keptChart, "k")).intValue());
            // the master's chart that finished ends its standby copy
            TestGateway.await("standby of the finished chart gone", () -> backup.chartManager().getChart(done) == null);
            // updates for charts this node does not hold are dropped
            runtime(backup).receiveUpdate(ID, new RedundantChartStateChange(UUID.randomUUID(), ChartStateEnum.Canceled));
            runtime(backup).receiveUpdate(ID, new RedundantChartScope(UUID.randomUUID(), new HashMap<>()));

            // Cleared so that the later check sees only what the backup posts as the new active
            // node.
            runtime(backup).clearPostedUpdates();
            // Making the backup active starts the failover and runs each chart's
            // onRedundantFailover script.
            backup.context.getRedundancyManager().playStateChange(true, NodeRole.Backup, ActivityLevel.Active);
            TestGateway.await("kept chart running", () -> keptChart.getChartState() == ChartStateEnum.Running);
            TestGateway.await("failover script ran", () -> keptChart.getChartScope().containsKey("failedOver"));
            // len(activeSteps) is 1, since only S1 was active when the master left.
            assertEquals(1, ((Number) variable(keptChart, "failedOver")).intValue());
            assertEquals(1, ((Number) variable(keptChart, "starts")).intValue());   // onStart is not run again
            assertEquals(7, ((Number) variable(keptChart, "k")).intValue());
            // The goto target "Nowhere" names no step in the chart, and the chart ends in Aborted.
            TestGateway.await("misled chart aborted", () -> misledChart.getChartState() == ChartStateEnum.Aborted);
            TestGateway.await("dropped chart canceled", () -> droppedChart.getChartState() == ChartStateEnum.Canceled);
            // the new active node sends the chart on to its own peer
            assertTrue(runtime(backup).getPostedUpdates().stream().anyMatch(u ->
                u.getPayload() instanceof RedundantChart && ((RedundantChart) u.getPayload()).persistedChart.getInstanceId().equals(kept)));

            // Setting go lets the resumed chart leave S1 and run to its end on the new node.
            backup.script("system.sfc.setVariable('" + kept + "', 'go', True)");
            TestGateway.await("kept chart ends", () -> keptChart.getChartState() == ChartStateEnum.Stopped);
        }
    }

    /**
     * Follows one node through role and activity changes: active starts the RunAlways chart, cold
     * cancels it, a new role replaces the provider, and turning redundancy off removes it.
     */
    @Test
    public void roleChangeResetsTheChartManager() throws Exception {
        try (TestGateway node = node("node", NodeRole.Master, "always", ALWAYS)) {
            RuntimeStateProvider first = runtime(node).getProvider(ID);
            assertNotNull("a node started with redundancy holds the provider", first);
            // nothing starts before the pair has settled which node is active
            assertTrue(node.chartManager().getRunningCharts().isEmpty());

            node.context.getRedundancyManager().playStateChange(true, NodeRole.Master, ActivityLevel.Active);
            TestGateway.await("run-always chart started", () -> node.chartManager().getRunningCharts().size() == 1);
            assertSame("the same role keeps the provider", first, runtime(node).getProvider(ID));
            // inactive cancels the chart; active again starts it anew
            UUID cancelled = node.chartManager().getRunningCharts().get(0).getInstanceId();
            TestGateway.await("S1 ran", () -> node.chartManager().getChart(cancelled).getChartScope().containsKey("s1"));
            // Going cold cancels the running instance; becoming active again starts a new one with
            // a different id.
            node.context.getRedundancyManager().playStateChange(true, NodeRole.Master, ActivityLevel.Cold);
            node.awaitState(cancelled, ChartStateEnum.Canceled);
            node.context.getRedundancyManager().playStateChange(true, NodeRole.Master, ActivityLevel.Active);
            TestGateway.await("run-always chart started again", () -> node.chartManager().getRunningCharts().stream()
                .anyMatch(c -> !c.getInstanceId().equals(cancelled) && c.getChartState() == ChartStateEnum.Running));

            // A change of role, here from master to backup, gives the node a new provider object.
            node.context.getRedundancyManager().playStateChange(true, NodeRole.Backup, ActivityLevel.Cold);
            RuntimeStateProvider second = runtime(node).getProvider(ID);
            assertNotNull(second);
            assertNotSame("a new role resets the redundancy items", first, second);

            // With redundancy turned off, the provider is no longer registered.
            node.context.getRedundancyManager().playStateChange(false, NodeRole.Independent, ActivityLevel.Active);
            assertNull("redundancy off: no provider", runtime(node).getProvider(ID));
        }
    }
}
