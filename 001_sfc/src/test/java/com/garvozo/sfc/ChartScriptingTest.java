/*
 * Tests the chart engine end to end on a TestGateway rooted in a fresh temporary folder. Each test
 * builds chart XML from TestGateway's static builders and registers it with withChart before
 * starting and licensing the gateway. It then drives instances through system.sfc script calls or
 * the chart manager, and waits on them with await and awaitState polls. Steps built by marks write
 * their own name into chart scope, so a containsKey check on that name shows that the step has
 * run. The persistence test opens two gateways one after the other on the same folder, so state
 * written by the first is read back by the second.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.ChartElement;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.StepContainer;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.web.RedundantChartScope;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.PyObject;

import static com.garvozo.sfc.TestGateway.action;
import static com.garvozo.sfc.TestGateway.begin;
import static com.garvozo.sfc.TestGateway.chart;
import static com.garvozo.sfc.TestGateway.end;
import static com.garvozo.sfc.TestGateway.script;
import static com.garvozo.sfc.TestGateway.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Debugging, chart and step variables, running charts and their status, persisted charts,
 * system.sfc in gateway scripts and in-chart scripting, on a gateway the host's launcher starts.
 */
public class ChartScriptingTest {

    /**
     * JUnit creates a new folder for each test method. Every gateway() call roots its gateway
     * there, which is how a second gateway in the same test sees what the first one left on disk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An action step whose onStart sets chart variable {@code <name>} to 1. */
    static String marks(String name) {
        // The Python body is tab-indented inside the string. For example, marks("S1") yields
        // action "S1" with "def onStart(chart, step):\n\tchart.S1 = 1", so after S1 runs,
        // scope(...).containsKey("S1") is true.
        return action(name, "def onStart(chart, step):\n\tchart." + name + " = 1");
    }

    /**
     * Edits the step XML as text: String.replace puts breakpoint='true' in front of every
     * occurrence of factory-id=. This relies on the builder output containing that attribute, and
     * it leaves the step unchanged if it does not.
     */
    static String breakpoint(String step) {
        return step.replace("factory-id=", "breakpoint='true' factory-id=");
    }

    /** begin, S1 waits for {chart.go}, then End. */
    static String waiting(String chartScripts) {
        // The chart-script text is passed straight to chart(...). The {chart.go} transition holds
        // the instance in S1 until the chart variable go is set true, so tests can inspect, pause
        // or persist it mid-run.
        return chart("Callable", chartScripts, begin(), transition("true"), marks("S1"), transition("{chart.go}"), end());
    }

    /**
     * Each call builds a new gateway on the same root folder, which lets a test restart the
     * gateway over files kept from an earlier one.
     */
    TestGateway gateway() throws Exception {
        return new TestGateway(folder.getRoot().toPath());
    }

    /**
     * Prefixes the call with "result = " so the script's result is the call's return value. For
     * startChart that value is the instance id, which callers parse with UUID.fromString.
     */
    String start(TestGateway gateway, String call) {
        return gateway.script("result = " + call).toString();
    }

    /**
     * getChart returns null for an instance the manager no longer holds (see the assertNull checks
     * below), so this helper must only be given ids that are still known.
     */
    static PyChartScope scope(TestGateway gateway, String id) {
        return gateway.chartManager().getChart(UUID.fromString(id)).getChartScope();
    }

    /**
     * Only StepContainer elements are compared, by their Name property, and the first match wins.
     * Running out of elements throws an AssertionError, so a misspelt name fails the test rather
     * than returning null.
     */
    static UUID stepId(TestGateway gateway, String id, String name) {
        for (ChartElement element : gateway.chartManager().getChart(UUID.fromString(id)).getElements()) {
            if (element instanceof StepContainer
                && name.equals(((StepDefinition) element.getDefinition()).getProperties().get(ChartStepProperties.Name))) {
                return element.getDefinition().getElementId();
            }
        }
        throw new AssertionError("no step " + name);
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a script that wrongly
     * succeeds is not caught here. The test passes only if the thrown exception's toString
     * contains the expected message.
     */
    static void fails(TestGateway gateway, String code, String message) {
        try {
            gateway.script(code);
            fail(code + " must fail");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains(message));
        }
    }

    // ------------------------------------------------------------------ debugging

    @Test
    public void debugStopsAtBreakpointsAndSteps() throws Exception {
        // S1 and S3 carry breakpoints and S2 and S4 do not. The chart is used to check that a
        // debug step halts at the next step even without a breakpoint, while a resume runs on to
        // the next breakpoint.
        String xml = chart("Callable", "", begin(), transition("true"), breakpoint(marks("S1")), transition("true"),
            marks("S2"), transition("true"), breakpoint(marks("S3")), transition("true"), marks("S4"), transition("true"), end());
        try (TestGateway gateway = gateway().withChart("c", xml).start().licensed()) {
            // The debug parameter turns breakpoints on. The instance suspends before S1's onStart
            // runs, which is why S1 is not yet in scope.
            String id = start(gateway, "system.sfc.startChart('test', 'c', {'debug': True})");
            UUID uuid = UUID.fromString(id);
            gateway.awaitState(uuid, ChartStateEnum.Suspended);
            assertFalse(scope(gateway, id).containsKey("S1"));
            // The false argument asks for the status without the chart model; only the breakpoint
            // flag is read here.
            assertTrue(gateway.chartManager().getChartStatus(uuid, false).get().isBreakpointActive());

            gateway.chartManager().debugStep(uuid);  // S1 runs, the step stops at S2
            TestGateway.await("S1 ran", () -> scope(gateway, id).containsKey("S1"));
            gateway.awaitState(uuid, ChartStateEnum.Suspended);
            assertFalse(scope(gateway, id).containsKey("S2"));

            gateway.chartManager().debugResume(uuid);  // runs to the breakpoint of S3
            TestGateway.await("S2 ran", () -> scope(gateway, id).containsKey("S2"));
            gateway.awaitState(uuid, ChartStateEnum.Suspended);
            assertFalse(scope(gateway, id).containsKey("S3"));

            gateway.chartManager().debugStep(uuid);  // stops at S4; the end step is not eligible
            TestGateway.await("S3 ran", () -> scope(gateway, id).containsKey("S3"));
            gateway.awaitState(uuid, ChartStateEnum.Suspended);
            // This step runs S4, and the chart then reaches its end and stops.
            gateway.chartManager().debugStep(uuid);
            gateway.awaitState(uuid, ChartStateEnum.Stopped);

            // without the debug parameter breakpoints are ignored; a suspended chart can be cancelled
            String plain = start(gateway, "system.sfc.startChart('test', 'c', {})");
            // The same chart started without debug runs straight through both breakpoints to
            // Stopped.
            gateway.awaitState(UUID.fromString(plain), ChartStateEnum.Stopped);
            String cancelled = start(gateway, "system.sfc.startChart('test', 'c', {'debug': True})");
            gateway.awaitState(UUID.fromString(cancelled), ChartStateEnum.Suspended);
            // The chart is cancelled while suspended before S1. The Canceled state and the missing
            // S1 key show that S1 never ran.
            gateway.chartManager().cancelChart(UUID.fromString(cancelled));
            gateway.awaitState(UUID.fromString(cancelled), ChartStateEnum.Canceled);
            assertFalse(scope(gateway, cancelled).containsKey("S1"));
        }
    }

    // ------------------------------------------------------------------ chart and step variables

    @Test
    public void chartAndStepVariablesAreReadAndSet() throws Exception {
        // S1 waits on the chart variable go, while S2 waits on {step.ready}, a variable in S2's
        // own step scope. Each wait is released by a different setVariable form.
        String xml = chart("Callable", "", begin(), transition("true"), marks("S1"), transition("{chart.go}"),
            marks("S2"), transition("{step.ready}"), end());
        try (TestGateway gateway = gateway().withChart("c", xml).start().licensed()) {
            // Start parameters become chart variables, so p=7 can be read back from the chart
            // scope.
            String id = start(gateway, "system.sfc.startChart('test', 'c', {'p': 7})");
            TestGateway.await("S1 ran", () -> scope(gateway, id).containsKey("S1"));
            // getVariables returns the parameters together with instanceId and chartPath. The
            // Jython repr shows the strings as unicode (u'...').
            PyObject vars = gateway.script("v = system.sfc.getVariables('" + id + "')\nresult = [v.p, v.instanceId, v.chartPath]");
            assertEquals("[7, u'" + id + "', u'c']", vars.toString());

            // S1's element id is captured while the instance still exists, so that its step scope
            // can be addressed after S1 is no longer active.
            UUID s1 = stepId(gateway, id, "S1");
            gateway.script("system.sfc.setVariable('" + id + "', 'go', True)");
            TestGateway.await("S2 ran", () -> scope(gateway, id).containsKey("S2"));
            // a step that is no longer active keeps its scope unchanged
            gateway.script("system.sfc.setVariable('" + id + "', '" + s1 + "', 'late', 1)");
            // Reads S1's step scope directly from its element rather than through system.sfc, to
            // show the late write was not applied.
            StepContainer first = (StepContainer) gateway.chartManager().getChart(UUID.fromString(id)).getElement(s1);
            assertFalse(first.getScopeContext().getStepScope().containsKey("late"));

            // The two-argument form writes the dictionary into chart scope; the three-argument
            // form below writes into the named step's scope.
            gateway.script("system.sfc.setVariables('" + id + "', {'a': 1, 'b': 'two'})");
            assertEquals("two", scope(gateway, id).get("b"));
            // Setting ready in S2's step scope fires the last transition, so the chart runs to End
            // and stops.
            gateway.script("system.sfc.setVariables('" + id + "', '" + stepId(gateway, id, "S2") + "', {'ready': True})");
            gateway.awaitState(UUID.fromString(id), ChartStateEnum.Stopped);
            gateway.script("system.sfc.setVariable('" + id + "', 'after', 1)");  // a finished chart is left alone
            assertFalse(scope(gateway, id).containsKey("after"));

            // A list is rejected where a dictionary is required, and a blank id is rejected. An
            // unknown instance id does not raise an error; it returns None.
            fails(gateway, "system.sfc.setVariables('" + id + "', [1])", "Must use a dictionary");
            fails(gateway, "system.sfc.getVariables('')", "Instance ID can not be blank");
            assertTrue(gateway.script("result = system.sfc.getVariables('" + UUID.randomUUID() + "') is None").__nonzero__());
        }
    }

    // ------------------------------------------------------------------ running charts and status

    @Test
    public void runningChartsAndStatus() throws Exception {
        // The begin step declares a parameter named batch with key='true' and a default expression
        // of 0. This is the parameter that getRunningCharts reports in its keyParamName and
        // keyParamValue columns.
        String keyed = chart("Callable", "", "<step LOCATION name='__begin' factory-id='begin-step'><parameters>"
            + "<parameter key='true'><name>batch</name><expression>0</expression></parameter></parameters></step>",
            transition("true"), marks("S1"), transition("{chart.go}"), end());
        try (TestGateway gateway = gateway().withChart("a", keyed).withChart("b", waiting("")).start().licensed()) {
            // Chart a is started with batch=42, which overrides the default of 0. Chart b has no
            // key parameter.
            String a = start(gateway, "system.sfc.startChart('test', 'a', {'batch': 42})");
            String b = start(gateway, "system.sfc.startChart('test', 'b', {})");
            TestGateway.await("both running", () -> scope(gateway, a).containsKey("S1") && scope(gateway, b).containsKey("S1"));

            // The script returns a Dataset wrapped for Jython, and __tojava__ unwraps it.
            Dataset all = (Dataset) gateway.script("result = system.sfc.getRunningCharts()").__tojava__(Dataset.class);
            assertEquals(List.of("instanceId", "chartPath", "startDate", "startedBy", "chartState", "keyParamName", "keyParamValue"),
                all.getColumnNames());
            assertEquals(2, all.getRowCount());
            // The filter 'A' matches only the instance of path "a", so the path filter ignores
            // case.
            Dataset one = (Dataset) gateway.script("result = system.sfc.getRunningCharts('A')").__tojava__(Dataset.class);
            assertEquals(1, one.getRowCount());
            assertTrue(one.getValueAt(0, "startDate") instanceof java.util.Date);
            // keyParamValue is read through Number.intValue so that the comparison with 42 does
            // not depend on which numeric type the dataset holds. Charts started from a gateway
            // script report "system" as startedBy.
            assertEquals(List.of(a, "a", "system", ChartStateEnum.Running, "batch", 42), List.of(one.getValueAt(0, "instanceId"),
                one.getValueAt(0, "chartPath"), one.getValueAt(0, "startedBy"), one.getValueAt(0, "chartState"),
                one.getValueAt(0, "keyParamName"), ((Number) one.getValueAt(0, "keyParamValue")).intValue()));

            UUID uuid = UUID.fromString(a);
            // Without the model flag, the status carries the state and a JSON copy of the chart
            // scope only.
            ChartStatus bare = gateway.chartManager().getChartStatus(uuid, false).get();
            assertFalse(bare.getModel().isPresent());
            assertEquals(ChartStateEnum.Running, bare.getChartState());
            assertEquals(42, bare.getChartScopeJson().getInt("batch"));
            // With the flag, the status carries the model as serialized bytes. After
            // deserializing, it must render to the same XML as the running definition's model.
            byte[] model = gateway.chartManager().getChartStatus(uuid, true).get().getModel().get();
            ChartUIModel read = (ChartUIModel) new XMLDeserializer().deserialize(model).getRootObjects().get(0);
            ChartUIModel original = gateway.chartManager().getChart(uuid).getChartDefinition().getModel();
            assertEquals(original.toXml(GatewayStepRegistry.get()), read.toXml(GatewayStepRegistry.get()));

            // An unknown id and a null id both give an empty Optional rather than an exception.
            assertFalse(gateway.chartManager().getChartStatus(UUID.randomUUID(), true).isPresent());
            assertFalse(gateway.chartManager().getChartStatus(null, false).isPresent());
        }
    }

    // ------------------------------------------------------------------ persisted charts

    @Test
    public void persistedChartsComeBackAfterRestart() throws Exception {
        // Counts onStart runs in chart scope. A value of 1 after a restart shows that a restored
        // chart is not started over.
        String onStart = script("onstart", "def onStart(chart):\n\tchart.starts = chart.get('starts', 0) + 1");
        // The persist-state attribute is spliced into the root <sfc element by text replacement,
        // once set to true and once set to false.
        String kept = waiting(onStart).replace("<sfc ", "<sfc persist-state='true' ");
        String dropped = waiting(onStart).replace("<sfc ", "<sfc persist-state='false' ");
        String always = ChartManagerTest.runAlways(1).replace("<sfc ", "<sfc persist-state='true' ");
        // its model XML is past the 65535 bytes that one string write takes
        String big = waiting(script("onstart", "def onStart(chart):\n\tpass\n# " + "x".repeat(70000)))
            .replace("<sfc ", "<sfc persist-state='true' ");
        // These ids are declared outside the first try block so that the second gateway can look
        // the same instances up after the restart.
        String id, paused, gone, done, large;
        UUID s1, ra;
        try (TestGateway gateway = gateway().withChart("kept", kept).withChart("dropped", dropped)
            .withChart("ra", always).withChart("big", big).start().licensed()) {
            // Five instances are started: id (x=5) stays in S1, paused gets paused, gone is not
            // persisted, done finishes at once because go is true, and large has the oversized
            // model.
            id = start(gateway, "system.sfc.startChart('test', 'kept', {'x': 5})");
            paused = start(gateway, "system.sfc.startChart('test', 'kept', {})");
            gone = start(gateway, "system.sfc.startChart('test', 'dropped', {})");
            done = start(gateway, "system.sfc.startChart('test', 'kept', {'go': True})");
            large = start(gateway, "system.sfc.startChart('test', 'big', {})");
            // done is awaited to Stopped before shutdown, so the restart must not bring it back.
            gateway.awaitState(UUID.fromString(done), ChartStateEnum.Stopped);
            TestGateway.await("all in S1", () -> scope(gateway, id).containsKey("S1")
                && scope(gateway, paused).containsKey("S1") && scope(gateway, gone).containsKey("S1")
                && scope(gateway, large).containsKey("S1"));
            gateway.chartManager().pauseChart(UUID.fromString(paused));
            gateway.awaitState(UUID.fromString(paused), ChartStateEnum.Paused);
            s1 = stepId(gateway, id, "S1");
            // Writes into S1's step scope, so the restart must restore step scopes as well as
            // chart scopes.
            gateway.script("system.sfc.setVariable('" + id + "', '" + s1 + "', 'mark', 9)");
            // Waits until exactly one run-always instance exists and its scope has a version
            // entry, then marks its chart scope with 7.
            TestGateway.await("run-always S1", () -> gateway.chartManager().getInstancesForId(ChartManagerTest.id("ra")).size() == 1
                && gateway.chartManager().getInstancesForId(ChartManagerTest.id("ra")).get(0).getChartScope().get("version") != null);
            ra = gateway.chartManager().getInstancesForId(ChartManagerTest.id("ra")).get(0).getInstanceId();
            gateway.script("system.sfc.setVariable('" + ra + "', 'mark', 7)");
        }

        try (TestGateway gateway = gateway().start()) {
            // an expired trial restores nothing; the licence update restores the persisted charts
            assertTrue(gateway.chartManager().getRunningCharts().isEmpty());
            // Persisted charts come back only after the licence update, as the empty list just
            // before shows.
            gateway.licensed();
            UUID uuid = UUID.fromString(id);
            gateway.awaitState(uuid, ChartStateEnum.Running);
            ChartInstance instance = gateway.chartManager().getChart(uuid);
            // The restored instance resumes at the same S1 element id it was in before shutdown.
            assertEquals(List.of(s1), instance.getCurrentElementIds());
            assertEquals(5, ((Number) instance.getChartScope().get("x")).intValue());
            // starts is still 1, so onStart did not run again on restore.
            assertEquals(1, ((Number) instance.getChartScope().get("starts")).intValue());
            StepContainer step = (StepContainer) instance.getElement(s1);
            assertEquals(9, ((Number) step.getScopeContext().getStepScope().get("mark")).intValue());
            // Neither the persist-state='false' instance nor the one that had already stopped is
            // recreated.
            assertNull(gateway.chartManager().getChart(UUID.fromString(gone)));
            assertNull(gateway.chartManager().getChart(UUID.fromString(done)));
            gateway.awaitState(ra, ChartStateEnum.Running);
            // The run-always chart is restored with its mark, and only one instance of it exists,
            // not a restored one plus a fresh one.
            assertEquals(7, ((Number) ChartManagerTest.var(gateway, ra, "mark")).intValue());
            assertEquals(1, gateway.chartManager().getInstancesForId(ChartManagerTest.id("ra")).size());
            // The chart whose model is over the 65535-byte limit is restored as well.
            gateway.awaitState(UUID.fromString(large), ChartStateEnum.Running);

            // Setting go on the restored instance moves it past S1 to End, which shows that it
            // runs normally again.
            gateway.script("system.sfc.setVariable('" + id + "', 'go', True)");
            gateway.awaitState(uuid, ChartStateEnum.Stopped);
            // a chart paused at shutdown comes back paused, and a resume goes on without onStart
            UUID pausedId = UUID.fromString(paused);
            // A chart paused at shutdown is restored in InitPaused, not Paused.
            assertEquals(ChartStateEnum.InitPaused, gateway.state(pausedId));
            gateway.chartManager().resumeChart(pausedId);
            gateway.awaitState(pausedId, ChartStateEnum.Running);
            // starts stays 1 after the resume, so resuming runs no onStart.
            assertEquals(1, ((Number) scope(gateway, paused).get("starts")).intValue());
            assertEquals(List.of(s1), gateway.chartManager().getChart(pausedId).getCurrentElementIds());
        }
    }

    // ------------------------------------------------------------------ system.sfc in gateway scripts

    @Test
    public void systemSfcInGatewayScripts() throws Exception {
        // The chart is written straight into project "global"'s resource folder before the gateway
        // starts, so it is found without withChart.
        Path global = folder.getRoot().toPath().resolve("projects/global/com.garvozo.sfc/charts/g");
        Files.createDirectories(global);
        Files.writeString(global.resolve(ChartUIModel.RESOURCE_NAME), waiting(""));
        try (TestGateway gateway = gateway().withChart("c", waiting("")).start().licensed()) {
            // startChart also accepts keyword arguments.
            String id = start(gateway, "system.sfc.startChart(projectName='test', chartPath='c', parameters={'k': 1})");
            UUID uuid = UUID.fromString(id);
            TestGateway.await("S1 ran", () -> scope(gateway, id).containsKey("S1"));
            assertEquals("system", gateway.chartManager().getChart(uuid).getStartedBy());

            gateway.script("system.sfc.pauseChart(instanceId='" + id + "')");
            gateway.awaitState(uuid, ChartStateEnum.Paused);
            gateway.script("system.sfc.pauseChart('" + id + "')");  // not running: ignored
            gateway.script("system.sfc.resumeChart('" + id + "')");
            gateway.awaitState(uuid, ChartStateEnum.Running);

            // Earlier posted updates are cleared, so the list read afterwards holds only what the
            // checkpoint posted.
            gateway.context.getRedundancyManager().getRuntimeStateManager().clearPostedUpdates();
            gateway.script("system.sfc.redundantCheckpoint('" + id + "')");
            List<RuntimeStatePayload> updates = gateway.context.getRedundancyManager().getRuntimeStateManager().getPostedUpdates();
            assertEquals(1, updates.size());
            RedundantChartScope checkpoint = (RedundantChartScope) updates.get(0).getPayload();
            assertEquals(uuid, checkpoint.chartInstanceId);
            // The posted payload carries a plain map, so it is copied into a PyChartScope to read
            // the parameter k back.
            PyChartScope posted = new PyChartScope();
            posted.putAll(checkpoint.chartScopeMap);
            assertEquals(1, ((Number) posted.get("k")).intValue());
            fails(gateway, "system.sfc.redundantCheckpoint('" + UUID.randomUUID() + "')", "was not found on this gateway");

            gateway.script("system.sfc.cancelChart('" + id + "')");
            gateway.awaitState(uuid, ChartStateEnum.Canceled);

            // the form without a project runs the chart of project "global"
            String g = start(gateway, "system.sfc.startChart('g', {})");
            assertEquals("global", gateway.chartManager().getChart(UUID.fromString(g)).getResourceId().getProjectName());
            // The two-argument form looks only in project "global". Chart c exists only in project
            // test, so the lookup fails.
            fails(gateway, "system.sfc.startChart('c', {})", "Chart not found: 'c'");

            // Once the node is played as a warm backup, redundantCheckpoint is refused.
            gateway.context.getRedundancyManager().playStateChange(true, NodeRole.Backup, ActivityLevel.Warm);
            fails(gateway, "system.sfc.redundantCheckpoint('" + g + "')", "not the active node");
        }
    }

    // ------------------------------------------------------------------ in-chart scripting

    @Test
    public void stepScriptsSeeScopesAndContext() throws Exception {
        // S1 records the chart variable x, the step's name, id and running time, and x read again
        // through context.resolve('chart'). It then runs two functions through context.sync and
        // pauses the chart. The 1 / 0 call raises a ZeroDivisionError inside sync, yet the chart
        // still reaches Paused, so that error does not abort it.
        String first = action("S1", "def onStart(chart, step):\n"
            + "\tchart.seen = [chart.x, step.name, step.id, step.runningTime, context.resolve('chart').x]\n"
            + "\tdef inc():\n\t\tchart.synced = True\n"
            + "\tcontext.sync(inc)\n"
            + "\tcontext.sync(lambda: 1 / 0)\n"
            + "\tcontext.pause()");
        // S2 aborts the chart with the message 'why', and this only runs after a resume.
        String second = action("S2", "def onStart(chart, step):\n\tcontext.abort('why')");
        String xml = chart("Callable", "", begin(), transition("true"), first, transition("true"), second, transition("true"), end());
        // Resolving an unknown scope name aborts chart m with a "cannot be found" message.
        String missing = chart("Callable", "", begin(), transition("true"),
            action("S1", "def onStart(chart, step):\n\tcontext.resolve('nope')"), transition("true"), end());
        try (TestGateway gateway = gateway().withChart("c", xml).withChart("m", missing).start().licensed()) {
            String id = start(gateway, "system.sfc.startChart('test', 'c', {'x': 3})");
            UUID uuid = UUID.fromString(id);
            gateway.awaitState(uuid, ChartStateEnum.Paused);
            PyChartScope chart = scope(gateway, id);
            // runningTime is 0L inside onStart, and resolve('chart').x gives the same 3 as
            // chart.x.
            assertEquals("[3, u'S1', u'" + stepId(gateway, id, "S1") + "', 0L, 3]", chart.get("seen").toString());
            assertEquals(Boolean.TRUE, chart.get("synced"));

            gateway.chartManager().resumeChart(uuid);
            gateway.awaitState(uuid, ChartStateEnum.Aborted);
            // The abort message names the script's source step on its first line and the given
            // reason on the second.
            assertEquals("Source: Script[Step:S2]\nCaused by: why", gateway.chartManager().getChart(uuid).getAbortMessage());

            UUID m = UUID.fromString(start(gateway, "system.sfc.startChart('test', 'm', {})"));
            gateway.awaitState(m, ChartStateEnum.Aborted);
            assertTrue(gateway.chartManager().getChart(m).getAbortMessage(),
                gateway.chartManager().getChart(m).getAbortMessage().contains("The scope 'nope' cannot be found."));
        }
    }
}
