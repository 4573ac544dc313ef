/*
 * Exercises the chart manager end to end: each test builds a TestGateway in a temporary folder
 * from path and chart-XML pairs, starts it, and drives charts through gateway scripts
 * (system.sfc.*) or direct ChartManager calls. The chart XML comes from TestGateway's static
 * builders, and each constant chart is shaped so that a test can see where it is: by variables its
 * scripts write into the chart scope, by a timer's tick count, or by a step that waits on a
 * variable nothing sets. Helpers look up a step's element id by walking the compiled definition,
 * read scope variables, and wait for an instance to finish. Most tests license the gateway before
 * any start, because an unlicensed gateway refuses starts; the trial test relies on exactly that.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.launch.GatewayLauncher;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.util.ElementDefinitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.garvozo.sfc.TestGateway.action;
import static com.garvozo.sfc.TestGateway.begin;
import static com.garvozo.sfc.TestGateway.chart;
import static com.garvozo.sfc.TestGateway.end;
import static com.garvozo.sfc.TestGateway.escape;
import static com.garvozo.sfc.TestGateway.script;
import static com.garvozo.sfc.TestGateway.step;
import static com.garvozo.sfc.TestGateway.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starting a callable chart, run-always charts, cancel, pause and resume, and the licence, with
 * the chart and element state machines they rest on.
 */
public class ChartManagerTest {

    /**
     * Gives each test a fresh root folder for its gateway's files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Callable: key input "tank" and input "speed" (default 6 * 7); S1 copies them, S2 marks itself. */
    static final String CALLABLE = chart("Callable",
        script("onstart", "def onStart(chart):\n\tchart.started = True")
            + script("onstop", "def onStop(chart):\n\tchart.stopped = True"),
        beginWith("<parameter key='true'><name>tank</name><expression>0</expression></parameter>"
            + "<parameter><name>speed</name><expression>6 * 7</expression></parameter>"),
        transition("true"),
        action("S1", "def onStart(chart, step):\n\tchart.s1 = chart.tank * 100 + chart.speed"),
        transition("true"),
        action("S2", "def onStart(chart, step):\n\tchart.s2 = True"),
        transition("true"),
        end());

    /** A chart that stays in its action step, whose timer counts ticks, until it is cancelled. */
    static final String TICKING = chart("Callable",
        script("oncancel", "def onCancel(chart):\n\tchart.cancelled = True"),
        begin(), transition("true"),
        step("S1", "action-step", script("start-script", "def onStart(chart, step):\n\tchart.ticks = 0")
            + "<timer-script interval='30'>" + escape("def onTimer(chart, step):\n\tchart.ticks = chart.ticks + 1")
            + "</timer-script>"),
        transition("{chart.never}"), end());

    /** Its onStart script takes a while, so the chart stays in Starting meanwhile. */
    static final String SLOW_START = chart("Callable", script("onstart", "def onStart(chart):\n\timport time\n\ttime.sleep(0.5)"),
        begin(), transition("true"), action("S1", "def onStart(chart, step):\n\tpass"), transition("{chart.never}"), end());

    /**
     * Builds a RunAlways chart whose S1 writes the given number into chart.version. S1 then waits
     * on chart.never, which nothing sets, so the instance stays in S1. The version lets a test
     * tell an instance of an old definition from one started after an edit.
     */
    static String runAlways(int version) {
        return chart("RunAlways", "", begin(), transition("true"),
            action("S1", "def onStart(chart, step):\n\tchart.version = " + version), transition("{chart.never}"), end());
    }

    /**
     * Writes the begin step out by hand, unlike begin(), so that it can carry the given parameter
     * XML.
     */
    static String beginWith(String parameters) {
        return "<step LOCATION name='__begin' factory-id='begin-step'><parameters>" + parameters + "</parameters></step>";
    }

    /**
     * Resource id of the chart at this path in the test project; it is the key for
     * getChartDefinitions and getInstancesForId.
     */
    static ProjectResourceId id(String path) {
        return new ProjectResourceId(TestGateway.PROJECT, ChartUIModel.RESOURCE_TYPE, path);
    }

    /**
     * Walks every element reachable from the compiled chart's begin element and returns the id of
     * the first step whose Name property matches. The chart must have compiled: a failed chart
     * maps to null, and calling getBeginElement on it throws.
     */
    static UUID stepId(TestGateway gateway, String path, String name) {
        for (ElementDefinition d : ElementDefinitions.walk(gateway.chartManager().getChartDefinitions().get(id(path)).getBeginElement())) {
            if (d instanceof StepDefinition && name.equals(((StepDefinition) d).getProperties().get(ChartStepProperties.Name))) {
                return d.getElementId();
            }
        }
        // An AssertionError, rather than a null return, makes a misspelt step name fail the test
        // at this point.
        throw new AssertionError("no step " + name);
    }

    /**
     * Reads a variable straight from the instance's chart scope; an unset variable reads as null.
     */
    static Object var(TestGateway gateway, UUID instanceId, String name) {
        return gateway.chartManager().getChart(instanceId).getChartScope().get(name);
    }

    /**
     * Returns -1 when the gateway reports no state for the instance or S1's start script has not
     * yet set ticks, so the check ticks >= 0 means S1 has started. For example, a scope holding
     * ticks = 3 yields 3.
     */
    static int ticks(TestGateway gateway, UUID instanceId) {
        Object ticks = gateway.state(instanceId) == null ? null : var(gateway, instanceId, "ticks");
        return ticks == null ? -1 : ((Number) ticks).intValue();
    }

    /** Waits for the instance's end (its completion scripts included) and checks it stopped. */
    static void finished(TestGateway gateway, UUID instanceId) throws Exception {
        ChartInstance instance = gateway.chartManager().getChart(instanceId);
        // Waits up to 10 seconds for the instance's end. A chart that never finishes makes get
        // throw a TimeoutException, which fails the test.
        instance.completionFuture().get(10, TimeUnit.SECONDS);
        assertEquals(ChartStateEnum.Stopped, instance.getChartState());
    }

    /**
     * Takes charts as alternating path and XML arguments, so charts[i] is a path and charts[i + 1]
     * its XML; an odd count throws ArrayIndexOutOfBoundsException. The gateway is started but left
     * unlicensed.
     */
    TestGateway gateway(String... charts) throws Exception {
        TestGateway gateway = new TestGateway(folder.getRoot().toPath());
        for (int i = 0; i < charts.length; i += 2) {
            gateway.withChart(charts[i], charts[i + 1]);
        }
        return gateway.start();
    }

    @Test
    public void startChartWithParametersFromGatewayScript() throws Exception {
        try (TestGateway gateway = gateway("c", CALLABLE).licensed()) {
            // The script's result variable holds the new instance id, which is parsed back into a
            // UUID.
            UUID id = UUID.fromString(gateway.script("result = system.sfc.startChart('test', 'c', {'tank': 3})").toString());
            finished(gateway, id);
            // S1 computes tank * 100 + speed; here tank is 3 from the call and speed falls back to
            // its default of 6 * 7 = 42, so 300 + 42 = 342.
            assertEquals(342, ((Number) var(gateway, id, "s1")).intValue());
            assertEquals(Boolean.TRUE, var(gateway, id, "started"));
            assertEquals(Boolean.TRUE, var(gateway, id, "stopped"));
            assertEquals(Boolean.TRUE, var(gateway, id, "s2"));

            // __tojava__ turns the script's result into a Java Dataset. The finished instance
            // still appears as one row, with "system" as its starter for a gateway script and tank
            // as its key parameter.
            Dataset running = (Dataset) gateway.script("result = system.sfc.getRunningCharts('c')").__tojava__(Dataset.class);
            assertEquals(1, running.getRowCount());
            assertEquals("system", running.getValueAt(0, "startedBy"));
            assertEquals("tank", running.getValueAt(0, "keyParamName"));
            assertEquals(3, ((Number) running.getValueAt(0, "keyParamValue")).intValue());

            // Started at S2: the begin step and S1 are skipped, so no input default lands.
            Map<String, Object> params = new HashMap<>(Map.of("__startElement", stepId(gateway, "c", "S2").toString()));
            // A direct call passes the starter's name, "someone", which getStartedBy returns
            // later.
            UUID at = gateway.chartManager().startChart(TestGateway.PROJECT, "c", params, "someone");
            finished(gateway, at);
            assertEquals(Boolean.TRUE, var(gateway, at, "s2"));
            assertEquals(Boolean.TRUE, var(gateway, at, "started"));
            // S1 never ran, so s1 is unset, while the chart's own onStart still set started.
            assertNull(var(gateway, at, "s1"));
            assertNull(var(gateway, at, "speed"));
            // The start element is taken out of the parameters rather than left behind as a chart
            // variable.
            assertFalse(gateway.chartManager().getChart(at).getChartScope().containsKey("__startElement"));
            assertEquals("someone", gateway.chartManager().getChart(at).getStartedBy());
        }
    }

    /**
     * Covers three refusals in one gateway: a RunAlways chart, a path with no chart, and a chart
     * whose S1 has no outgoing transition. Only the start of each message is compared, because the
     * invalid-definition message goes on to list the compile errors.
     */
    @Test
    public void startChartRefusals() throws Exception {
        try (TestGateway gateway = gateway("ra", runAlways(1), "broken",
            chart("Callable", "", begin(), transition("true"), action("S1", "pass"))).licensed()) {
            Map<String, String> expected = Map.of(
                "ra", "Cannot start chart with ChartExecutionMode=RunAlways",
                "nope", "Chart not found: 'nope'",
                "broken", "Cannot start chart 'broken', invalid definition");
            for (Map.Entry<String, String> e : expected.entrySet()) {
                try {
                    gateway.chartManager().startChart(TestGateway.PROJECT, e.getKey(), new HashMap<>(), "test");
                    fail("started " + e.getKey());
                } catch (Exception ex) {
                    // Passing the message as the assertion text shows the actual wording when a
                    // prefix does not match.
                    assertTrue(ex.getMessage(), ex.getMessage().startsWith(e.getValue()));
                }
            }
        }
    }

    /**
     * A RunAlways chart is started by the gateway itself once it is licensed, with "system" as its
     * starter.
     */
    @Test
    public void runAlwaysChartsStartAsSystemAndRestartWhenEdited() throws Exception {
        try (TestGateway gateway = gateway("ra", runAlways(1)).licensed()) {
            // The wait needs both the instance and its version variable, because the instance
            // exists before S1's script has run.
            TestGateway.await("run-always chart running", () -> gateway.chartManager().getInstancesForId(id("ra")).size() == 1
                && gateway.chartManager().getInstancesForId(id("ra")).get(0).getChartScope().get("version") != null);
            ChartInstance first = gateway.chartManager().getInstancesForId(id("ra")).get(0);
            assertEquals("system", first.getStartedBy());
            assertEquals(ChartStateEnum.Running, first.getChartState());

            // Saving an edited definition cancels the running instance and starts a new one. The
            // new one is found by being a different object whose version is 2.
            gateway.saveChart("ra", runAlways(2));
            TestGateway.await("old instance cancelled", () -> first.getChartState() == ChartStateEnum.Canceled);
            TestGateway.await("new instance running", () -> gateway.chartManager().getInstancesForId(id("ra")).stream()
                .anyMatch(i -> i != first && Integer.valueOf(2).equals(i.getChartScope().get("version"))));
        }
    }

    @Test
    public void cancelPauseResumeFromGatewayScript() throws Exception {
        try (TestGateway gateway = gateway("t", TICKING).licensed()) {
            String id = gateway.script("result = system.sfc.startChart('test', 't', {})").toString();
            UUID uuid = UUID.fromString(id);
            // S1's timer fires every 30 units; two ticks show it is running before the pause.
            TestGateway.await("ticks", () -> ticks(gateway, uuid) >= 2);

            gateway.script("system.sfc.pauseChart('" + id + "')");
            gateway.awaitState(uuid, ChartStateEnum.Paused);
            // The first sleep lets any timer run already under way finish before the reading. The
            // 300 ms that follow would span several intervals, so an unchanged count shows the
            // timer stopped.
            Thread.sleep(100);
            int paused = ticks(gateway, uuid);
            Thread.sleep(300);
            assertEquals("no timer runs while paused", paused, ticks(gateway, uuid));

            gateway.script("system.sfc.resumeChart('" + id + "')");
            gateway.awaitState(uuid, ChartStateEnum.Running);
            // More than paused + 1 requires at least two new ticks, so a single late tick from
            // before the pause cannot satisfy the wait.
            TestGateway.await("ticks after resume", () -> ticks(gateway, uuid) > paused + 1);

            gateway.script("system.sfc.cancelChart('" + id + "')");
            gateway.awaitState(uuid, ChartStateEnum.Canceled);
            // The chart's onCancel script ran during the cancel.
            assertEquals(Boolean.TRUE, var(gateway, uuid, "cancelled"));
        }
    }

    @Test
    public void trialCheckRefusesStartsUntilLicensedAndCancelsOnExpiry() throws Exception {
        // No licensed() call here, so the gateway starts in the expired-trial state.
        try (TestGateway gateway = gateway("t", TICKING, "ra", runAlways(1))) {
            ChartManager manager = gateway.chartManager();
            try {
                manager.startChart(TestGateway.PROJECT, "t", new HashMap<>(), "test");
                fail("an expired trial must refuse the start");
            } catch (Exception e) {
                assertEquals("Trial expired; chart not started: 't'", e.getMessage());
            }
            // The refused start left nothing running, and the RunAlways chart was not started
            // either.
            assertTrue(manager.getRunningCharts().isEmpty());

            // Licensing lifts the refusal and lets the gateway start the RunAlways chart by
            // itself.
            gateway.licensed();
            UUID callable = manager.startChart(TestGateway.PROJECT, "t", new HashMap<>(), "test");
            TestGateway.await("run-always chart started", () -> manager.getInstancesForId(id("ra")).size() == 1);
            ChartInstance runAlways = manager.getInstancesForId(id("ra")).get(0);
            ChartInstance started = manager.getChart(callable);
            gateway.awaitState(callable, ChartStateEnum.Running);
            // a cancel between two steps is not followed (the next step is left inactive), so both wait in S1
            TestGateway.await("S1 of both started", () -> ticks(gateway, callable) >= 0 && runAlways.getChartScope().get("version") != null);

            // Once this licence state is posted for the module, the test expects both running
            // charts to be cancelled and new starts to be refused again.
            gateway.context.getLicenseManager().post(GatewayLauncher.MODULE_ID, new LicenseState(true));
            TestGateway.await("charts cancelled", () -> started.getChartState() == ChartStateEnum.Canceled
                && runAlways.getChartState() == ChartStateEnum.Canceled);
            try {
                manager.startChart(TestGateway.PROJECT, "t", new HashMap<>(), "test");
                fail("an expired trial must refuse the start again");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Trial expired"));
            }
        }
    }

    /** Chart and element state machines, as an observer sees them. */
    @Test
    public void stateMachinesThroughPauseResumeCancel() throws Exception {
        try (TestGateway gateway = gateway("t", TICKING, "slow", SLOW_START).licensed()) {
            ChartManager manager = gateway.chartManager();
            UUID s1 = stepId(gateway, "t", "S1");
            // The observer may be called on threads other than the test's, so both lists are
            // synchronized.
            List<ChartStateEnum> chart = Collections.synchronizedList(new ArrayList<>());
            List<ElementStateEnum> element = Collections.synchronizedList(new ArrayList<>());
            manager.addChartObserver(new ChartObserver() {
                public void onBeforeChartStart(ChartContext context) {
                }

                // Records only real changes, but from every instance; that is why the list check
                // comes before the second chart is started below.
                public void onChartStateChange(UUID instanceId, ChartStateEnum previous, ChartStateEnum current) {
                    if (previous != current) {
                        chart.add(current);
                    }
                }

                // Only S1 of the ticking chart is recorded, so other elements' changes do not
                // enter the expected sequence.
                public void onElementStateChange(UUID instanceId, UUID elementId, ElementStateEnum previous, ElementStateEnum current) {
                    if (s1.equals(elementId) && previous != current) {
                        element.add(current);
                    }
                }
            });
            UUID id = manager.startChart(TestGateway.PROJECT, "t", new HashMap<>(), "test");
            ChartInstance instance = manager.getChart(id);
            TestGateway.await("S1 active", () -> element.contains(ElementStateEnum.Active));

            // The expected lists below hold no entry for this call, showing that an invalid
            // request leaves the state untouched; the same holds for the pause while paused and
            // the calls after the cancel.
            instance.resume(); // not valid while running
            manager.pauseChart(id);
            gateway.awaitState(id, ChartStateEnum.Paused);
            TestGateway.await("S1 paused", () -> element.contains(ElementStateEnum.Paused));
            instance.pause(); // not valid while paused
            manager.resumeChart(id);
            gateway.awaitState(id, ChartStateEnum.Running);
            manager.cancelChart(id);
            gateway.awaitState(id, ChartStateEnum.Canceled);
            instance.resume(); // nothing leaves a terminal state
            instance.pause();
            // Gives any stray transition time to reach the observer before the lists are compared.
            Thread.sleep(100);

            assertEquals(List.of(ChartStateEnum.Starting, ChartStateEnum.Running, ChartStateEnum.Pausing, ChartStateEnum.Paused,
                ChartStateEnum.Resuming, ChartStateEnum.Running, ChartStateEnum.Canceling, ChartStateEnum.Canceled), chart);
            assertEquals(List.of(ElementStateEnum.Activating, ElementStateEnum.Active, ElementStateEnum.Pausing,
                ElementStateEnum.Paused, ElementStateEnum.Resuming, ElementStateEnum.Active, ElementStateEnum.Cancelling,
                ElementStateEnum.Canceled), element);

            // a pause that reaches a chart while it starts (as a paused parent passes it on) pauses it once started
            UUID slow = manager.startChart(TestGateway.PROJECT, "slow", new HashMap<>(), "test");
            // The slow chart's onStart sleeps for half a second, so right after the start the
            // chart is still in Starting.
            assertEquals(ChartStateEnum.Starting, gateway.state(slow));
            // A pause that arrives during Starting takes effect once the start completes, ending
            // in Paused.
            manager.getChart(slow).pause();
            gateway.awaitState(slow, ChartStateEnum.Paused);
        }
    }
}
