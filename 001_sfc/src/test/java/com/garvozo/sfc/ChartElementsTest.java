/*
 * Drives a TestGateway through small charts built as XML strings, one kind of element at a time.
 * Each test checks the state an instance reaches and the variables its scripts left in chart
 * scope. The last two tests exercise ExecutionQueue and PausableFutureStepWork directly. In each
 * chart test gatewayWith must run first, because start, runTo, awaitChild and tag all read the
 * gateway field it sets. Tag writes made through tag release transitions whose conditions read
 * tags.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ExecutionQueue;
import com.garvozo.sfc.api.util.PausableFutureStepWork;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.garvozo.sfc.ChartStateEnum.Aborted;
import static com.garvozo.sfc.ChartStateEnum.Stopped;
import static com.garvozo.sfc.TestGateway.begin;
import static com.garvozo.sfc.TestGateway.end;
import static com.garvozo.sfc.TestGateway.escape;
import static com.garvozo.sfc.TestGateway.script;
import static com.garvozo.sfc.TestGateway.step;
import static com.garvozo.sfc.TestGateway.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each element kind runs as its code says; then the chart queue and the step work they rest on. */
public class ChartElementsTest {

    /**
     * A fresh folder per test, used as the root of that test's gateway.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestGateway gateway;

    /**
     * JUnit makes a new instance per test, so the field is still null in the queue and step-work
     * tests; the check skips closing there.
     */
    @After
    public void close() {
        if (gateway != null) {
            gateway.close();
        }
    }

    @Test
    public void actionStepRunsStartTimerAndStopThenEndStops() throws Exception {
        // S1's start script sets ticks to 0 and its timer script adds 1 every 30 ms. Once the
        // transition sees ticks reach 3, the stop script copies ticks into stoppedAt.
        String s1 = step("S1", "action-step",
            script("start-script", "def onStart(chart, step):\n\tchart.ticks = 0") +
            "<timer-script interval='30'>" + escape("def onTimer(chart, step):\n\tchart.ticks = chart.ticks + 1") + "</timer-script>" +
            script("stop-script", "def onStop(chart, step):\n\tchart.stoppedAt = chart.ticks"));
        gatewayWith("chart", column(s1, transition("{chart.ticks} >= 3"), end()));
        long began = System.currentTimeMillis();
        ChartInstance chart = runTo(Stopped, "chart", Map.of());
        assertTrue((Integer) chart.getChartScope().get("stoppedAt") >= 3);
        // Three ticks at 30 ms need about 90 ms. At 1000 ms per tick they would need some 3000 ms
        // and overrun the 2500 ms bound.
        assertTrue("the timer runs every 30 ms, not at the 1000 ms default", System.currentTimeMillis() - began < 2500);
    }

    @Test
    public void failingScriptGoesToErrorHandlerElseAbortsChart() throws Exception {
        // Both charts share this failing start script; only the first one adds an error handler.
        String raise = script("start-script", "def onStart(chart, step):\n\traise ValueError('boom')");
        gatewayWith("handled", column(step("S1", "action-step", raise +
            script("error-handler-script", "def onError(chart, step):\n\tchart.handled = str(step.abortCause)")),
            transition("true"), end()),
            "aborted", column(step("S1", "action-step", raise), transition("true"), end()));
        // With a handler, the handler stores the abort cause text in chart.handled, and the chart
        // still stops through its true transition.
        ChartInstance handled = runTo(Stopped, "handled", Map.of());
        assertTrue(String.valueOf(handled.getChartScope().get("handled")).contains("boom"));

        // Without a handler the chart aborts. Its message names the script as Script[Step:S1] and
        // carries the raised text.
        ChartInstance aborted = runTo(Aborted, "aborted", Map.of());
        assertTrue(aborted.getAbortMessage(), aborted.getAbortMessage().contains("Script[Step:S1]"));
        assertTrue(aborted.getAbortMessage(), aborted.getAbortMessage().contains("boom"));
    }

    @Test
    public void assertionRulesAbortOrSetFlagAtFirstFailure() throws Exception {
        // Rule values are XML-escaped, so &gt; reads as >.
        String rules = rule("{chart.a}", "=", "1") + rule("{chart.b}", "&gt;", "5") + rule("{chart.c}", "=", "3");
        gatewayWith("abort", column(assertion("Abort", "", rules), transition("true"), end()),
            "flag", column(assertion("SetFlag", "bad", rules), transition("true"), end()));
        // With a=1, b=2 and c=0, the first rule holds and the second fails, since 2 > 5 is false.
        // The message quotes that first failing rule with each side's value in brackets.
        ChartInstance aborts = runTo(Aborted, "abort", Map.of("a", 1, "b", 2, "c", 0));
        assertTrue(aborts.getAbortMessage(),
            aborts.getAbortMessage().contains("Assertion rule failed on step 'A1'. Condition: {chart.b}[2] > 5[5]"));

        // The same failing b with c=3 does not abort the SetFlag chart; instead it sets the flag
        // variable bad to true and the chart stops.
        ChartInstance fails = runTo(Stopped, "flag", Map.of("a", 1, "b", 2, "c", 3));
        assertEquals(Boolean.TRUE, fails.getChartScope().get("bad"));

        // With b=9 every rule holds, so the flag is set to false rather than left unset.
        ChartInstance passes = runTo(Stopped, "flag", Map.of("a", 1, "b", 9, "c", 3));
        assertEquals(Boolean.FALSE, passes.getChartScope().get("bad"));
    }

    @Test
    public void enclosingStepRunsChildAndCopiesReturnsInBothModes() throws Exception {
        // The child doubles inp into out and then waits on tag Gate, so the parent can be checked
        // while the child is still running.
        gatewayWith("child", column(action("S1", "chart.out = chart.inp * 2"), transition("{[default]Gate}"), end()),
            "untilDone", enclosingParent("RunUntilCompletion", "{chart.ret}", "true"),
            "untilStop", enclosingParent("RunUntilStopped", "{chart.ret}", "{[default]Stop}"),
            "malformed", enclosingParent("RunUntilCompletion", "{ret", "true"));
        tag("[default]Gate", false);

        // x=21 is passed as inp, so the child sets out to 42.
        ChartInstance parent = start("untilDone", Map.of("x", 21, "ret", 0));
        ChartInstance child = awaitChild(0);
        TestGateway.await("child sets out", () -> Integer.valueOf(42).equals(child.getChartScope().get("out")));
        // RunUntilCompletion holds the parent at E1 while the child is still running.
        assertEquals(ChartStateEnum.Running, parent.getChartState());
        // Opening Gate lets the child end. Both return parameters then copy out, giving 42 for
        // result and 42 for ret.
        tag("[default]Gate", true);
        gateway.awaitState(parent.getInstanceId(), Stopped);
        assertEquals(Stopped, child.getChartState());
        assertEquals(List.of(42, 42), List.of(parent.getChartScope().get("result"), parent.getChartScope().get("ret")));

        // Gate stays false, so the second child never reaches its end by itself.
        tag("[default]Gate", false);
        tag("[default]Stop", false);
        ChartInstance stopped = start("untilStop", Map.of("x", 5, "ret", 0));
        ChartInstance cancelled = awaitChild(1);
        TestGateway.await("child sets out", () -> Integer.valueOf(10).equals(cancelled.getChartScope().get("out")));
        // In RunUntilStopped mode the parent leaves E1 when its own transition, tag Stop, turns
        // true. The child is cancelled, yet out=10 (from x=5) is still copied into result.
        tag("[default]Stop", true);
        gateway.awaitState(stopped.getInstanceId(), Stopped);
        assertEquals(ChartStateEnum.Canceled, cancelled.getChartState());
        assertEquals(10, stopped.getChartScope().get("result"));

        // With Gate open any child can end, so the malformed case aborts only on the return name
        // '{ret'.
        tag("[default]Gate", true);
        ChartInstance bad = runTo(Aborted, "malformed", Map.of("x", 1));
        assertTrue(bad.getAbortMessage(), bad.getAbortMessage().contains("parameter name '{ret' malformed"));
    }

    @Test
    public void parallelCompletesWhenEveryBranchEndsAndCancelConditionCancelsBranches() throws Exception {
        // In the plain chart, branch A goes on through a true transition while B waits on GateB.
        // The cancel chart makes A wait on GateB too and adds a cancel condition on tag Cancel.
        gatewayWith("plain", parallelChart(""), "cancel", parallelChart("{[default]Cancel}"));
        ChartInstance chart = start("plain", Map.of());
        // b being set shows branch B has run its action, but the chart must stay running while
        // GateB is closed.
        TestGateway.await("both branches started", () -> chart.getChartScope().containsKey("b"));
        assertEquals(ChartStateEnum.Running, chart.getChartState());
        // Opening GateB lets B finish; the chart stops only after the parallel has completed.
        tag("[default]GateB", true);
        gateway.awaitState(chart.getInstanceId(), Stopped);
        assertEquals(1, chart.getChartScope().get("a"));

        // GateB is reset to false so neither branch can end; Cancel turning true is then the only
        // way past the parallel.
        tag("[default]GateB", false);
        tag("[default]Cancel", false);
        ChartInstance cancelled = start("cancel", Map.of());
        TestGateway.await("both branches started", () -> cancelled.getChartScope().keySet().containsAll(List.of("a", "b")));
        tag("[default]Cancel", true);
        gateway.awaitState(cancelled.getInstanceId(), Stopped);
        // Some element must be in state Canceled, showing the branches were cancelled rather than
        // run to their end.
        assertTrue("the branches were cancelled", cancelled.getElementStatus().values().stream()
            .anyMatch(status -> status.getElementState() == ElementStateEnum.Canceled));
    }

    @Test
    public void transitionsFollowScopeAndTagsFirstTrueWinsTimeoutSetsFlagBadParseAborts() throws Exception {
        // Links at row 3 fork from S1 into two columns. Column 1 tests chart.x > 5 and leads to
        // SA; column 2 tests a tag and leads to SB. Each path records in took which branch fired.
        String chart = chart(
            at(1, 0, begin()), at(1, 1, transition("true")), at(1, 2, step("S1", "action-step", "")),
            at(1, 3, "<link LOCATION><up/><down/><right/></link>"), at(2, 3, "<link LOCATION><left/><down/></link>"),
            at(1, 4, transition("{chart.x} > 5")), at(2, 4, transition("{[default]Folder/Tag} = 1")),
            at(1, 5, action("SA", "chart.took = 'chart'")), at(2, 5, action("SB", "chart.took = 'tag'")),
            at(1, 6, transition("true")), at(2, 6, transition("true")), at(1, 7, end()), at(2, 7, end()));
        // late starts unset, so this chart can stop only after the 100 ms timeout has set the flag
        // late to true, which the condition then reads.
        String timeout = "<transition LOCATION timeout-enabled='true' timeout-delay='100' timeout-flag='late'>{chart.late}</transition>";
        // The bad chart's transition calls an unknown function nosuch, which must abort the chart.
        gatewayWith("chart", chart, "late", column(action("S1", "pass"), timeout, end()),
            "bad", column(action("S1", "pass"), transition("nosuch(1) = 1"), end()));
        // Two instances of one chart. Setting x to 7 in the first one's scope fires only its chart
        // branch, while the second waits for the tag.
        ChartInstance byScope = start("chart", Map.of("x", 0));
        ChartInstance byTag = start("chart", Map.of("x", 0));
        byScope.getChartScope().setVariable("x", 7);
        gateway.awaitState(byScope.getInstanceId(), Stopped);
        assertEquals("chart", byScope.getChartScope().get("took"));
        assertEquals(ChartStateEnum.Running, byTag.getChartState());

        // Writing 1 to Folder/Tag releases the second instance through the tag branch.
        tag("[default]Folder/Tag", 1);
        gateway.awaitState(byTag.getInstanceId(), Stopped);
        assertEquals("tag", byTag.getChartScope().get("took"));

        // Folder/Tag is still 1 from before and x=9, so both conditions hold; took must still come
        // out as 'chart'.
        ChartInstance both = runTo(Stopped, "chart", Map.of("x", 9));
        assertEquals("chart", both.getChartScope().get("took"));

        ChartInstance late = runTo(Stopped, "late", Map.of());
        assertEquals(Boolean.TRUE, late.getChartScope().get("late"));

        ChartInstance bad = runTo(Aborted, "bad", Map.of());
        assertTrue(bad.getAbortMessage(), bad.getAbortMessage().contains("nosuch"));
    }

    @Test
    public void jumpLeadsToAnchorAndLinksJoinDistantElements() throws Exception {
        // S1's column runs through two plain links to a jump to A. Anchor A in column 3 leads on
        // to S2, so seen must read S1,S2 in that order.
        ChartInstance chart = gatewayWith("chart", chart(
            at(1, 0, begin()), at(1, 1, transition("true")), at(1, 2, action("S1", "chart.seen = 'S1'")),
            at(1, 3, "<link LOCATION><up/><down/></link>"), at(1, 4, "<link LOCATION><up/><down/></link>"), at(1, 5, transition("true")),
            at(1, 6, "<jump LOCATION>A</jump>"),
            at(3, 0, "<anchor LOCATION>A</anchor>"), at(3, 1, action("S2", "chart.seen = chart.seen + ',S2'")),
            at(3, 2, transition("true")), at(3, 3, end()))).runTo(Stopped, "chart", Map.of());
        assertEquals("S1,S2", chart.getChartScope().get("seen"));
    }

    @Test
    public void executionQueueRunsInOrderAndHoldsTasksDuringTransactions() throws Exception {
        // Built directly on the shared executor, with no gateway involved.
        ExecutionQueue queue = new ExecutionQueue(ChartContext.SharedExecutor, MDCUtils.createDetails("test", "queue"));
        List<Object> ran = Collections.synchronizedList(new ArrayList<>());
        List<Object> expected = new ArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        // This task throws NumberFormatException. runNext logs it and still dispatches the next
        // task, so the 40 numbered tasks run.
        queue.submit(() -> Integer.parseInt("a failing task does not stop the queue"));
        for (int i = 0; i < 40; i++) {
            int n = i;
            expected.add(n);
            queue.submit(() -> {
                // most records the peak number of tasks running at once; the queue must keep it at
                // 1.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                ran.add(n);
                running.decrementAndGet();
            });
        }
        CountDownLatch held = new CountDownLatch(1);
        queue.beginTransaction();
        queue.beginTransaction();
        queue.submit(held::countDown);
        // Closing the inner transaction leaves the count at 1, so held must not run within 100 ms.
        queue.closeTransaction();
        assertFalse("held by the outer transaction", held.await(100, TimeUnit.MILLISECONDS));
        // Closing the outer transaction brings the count to 0, and dispatch releases held. All 40
        // numbered tasks were queued ahead of it, so they have run, in order.
        queue.closeTransaction();
        assertTrue(held.await(5, TimeUnit.SECONDS));
        assertEquals(expected, ran);
        assertEquals(1, most.get());

        ran.clear();
        CountDownLatch done = new CountDownLatch(1);
        // Inside the outer transaction, the first task opens its own transaction, submits inner
        // and done, records outer, and then closes it.
        queue.beginTransaction();
        queue.submit(() -> {
            queue.beginTransaction();
            queue.submit(() -> ran.add("inner"));
            queue.submit(done::countDown);
            ran.add("outer");
            queue.closeTransaction();
        });
        // next is queued before the first task runs, so it sits ahead of inner and done, which are
        // submitted later. That gives the order outer, next, inner.
        queue.submit(() -> ran.add("next"));
        // Closing here lets the first task run. Its own begin and close balance each other, so the
        // queue is not left held.
        queue.closeTransaction();
        assertTrue("a task's own transaction must not deadlock", done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("outer", "next", "inner"), ran);
    }

    @Test
    public void pausableStepWorkWaitsForFutureAndPauseEndsTheWait() throws Exception {
        CompletableFuture<Object> future = new CompletableFuture<>();
        AtomicInteger completions = new AtomicInteger();
        PausableFutureStepWork work = new PausableFutureStepWork(future, completions::incrementAndGet);

        // The first accept blocks on the latch because the future is still pending.
        Thread first = accept(work);
        first.join(100);
        assertTrue("waits for the future", first.isAlive());
        // pause counts the latch down. accept then sees the future not done, installs a fresh
        // latch and returns without running the completion task.
        work.pause();
        first.join(5000);
        assertFalse("a pause ends the wait", first.isAlive());
        assertEquals("a pause does not complete the work", 0, completions.get());

        // The fresh latch makes the second accept wait again, until the future completes.
        Thread second = accept(work);
        second.join(100);
        assertTrue("a second accept waits again", second.isAlive());
        future.complete("done");
        second.join(5000);
        // A third accept finds the future done and passes its latch at once, but completed is
        // already set, so the count stays at 1.
        accept(work).join(5000);
        assertEquals("the completion task runs once", 1, completions.get());

        AtomicInteger nullRuns = new AtomicInteger();
        // With a null future, accept skips the wait and runs the completion task at once. The
        // controller argument is never read, so null is enough here.
        new PausableFutureStepWork(null, nullRuns::incrementAndGet).accept(null);
        assertEquals("a null future is work already done", 1, nullRuns.get());
    }

    /** A licensed gateway on the given charts, each given as its path then its XML. */
    private ChartElementsTest gatewayWith(String... pathsAndCharts) throws Exception {
        // Each call replaces the gateway field with a new TestGateway rooted in this test's
        // folder. Arguments must come in path/XML pairs, and charts are added before start.
        // Returning this lets a test chain runTo.
        gateway = new TestGateway(folder.getRoot().toPath());
        for (int i = 0; i < pathsAndCharts.length; i += 2) {
            gateway.withChart(pathsAndCharts[i], pathsAndCharts[i + 1]);
        }
        gateway.start().licensed();
        return this;
    }

    private ChartInstance start(String path, Map<String, Object> params) throws Exception {
        // Map.of maps from the tests are copied into a HashMap, so startChart receives a mutable
        // map; the user is always "test".
        UUID id = gateway.chartManager().startChart(TestGateway.PROJECT, path, new HashMap<>(params), "test");
        return gateway.chartManager().getChart(id);
    }

    private ChartInstance runTo(ChartStateEnum state, String path, Map<String, Object> params) throws Exception {
        ChartInstance chart = start(path, params);
        gateway.awaitState(chart.getInstanceId(), state);
        return chart;
    }

    private ChartInstance awaitChild(int index) throws InterruptedException {
        // Child instances are found by the resource id of chart "child" in the test project, not
        // through the parent.
        ProjectResourceId child = new ProjectResourceId(TestGateway.PROJECT, ChartUIModel.RESOURCE_TYPE, "child");
        // Waits until more than index instances exist, so get(index) stays within the list.
        TestGateway.await("child chart " + index, () -> gateway.chartManager().getInstancesForId(child).size() > index);
        return gateway.chartManager().getInstancesForId(child).get(index);
    }

    private void tag(String path, Object value) {
        // The write is asynchronous and its result is ignored; callers wait on chart state
        // afterwards.
        gateway.context.getTagManager().writeAsync(List.of(TagPathParser.parse(path)), List.of(value), null);
    }

    private static Thread accept(PausableFutureStepWork work) {
        // Each call gets its own thread so a blocked accept never blocks the test, which checks it
        // with join and isAlive.
        Thread thread = new Thread(() -> work.accept(null));
        thread.start();
        return thread;
    }

    /** begin, a true transition, then the given elements, top to bottom in column 1. */
    private static String column(String... elements) {
        String[] all = Stream.concat(Stream.of(begin(), transition("true")), Stream.of(elements)).toArray(String[]::new);
        return TestGateway.chart("Callable", "", all);
    }

    private static String chart(String... placed) {
        // Unlike column, elements keep the locations at gave them, so charts can branch across
        // columns.
        return "<?xml version='1.0'?><sfc execution-mode='Callable'>" + String.join("", placed) + "</sfc>";
    }

    /** An element with a LOCATION placeholder, placed at a cell. */
    private static String at(int x, int y, String element) {
        // Each placed element gets a random id, so the same builder output can be placed several
        // times in one chart.
        return element.replace("LOCATION", "location='" + x + " " + y + "' id='" + UUID.randomUUID() + "'");
    }

    private static String action(String name, String body) {
        // Wraps the body as the onStart script of an action step with the given name.
        return TestGateway.action(name, "def onStart(chart, step):\n\t" + body);
    }

    private static String rule(String parameter, String operator, String value) {
        // Operators are inserted as given, so callers pass them already XML-escaped, as in &gt;.
        return "<rule><parameter>" + parameter + "</parameter><operator>" + operator + "</operator><value>" + value + "</value></rule>";
    }

    private static String assertion(String behavior, String flag, String rules) {
        // failure-behavior selects Abort or SetFlag; failure-flag names the chart variable that
        // SetFlag writes, and the Abort caller leaves it empty.
        return "<step LOCATION name='A1' factory-id='assertion-step' failure-behavior='" + behavior + "' failure-flag='" + flag + "'>"
            + "<rules>" + rules + "</rules></step>";
    }

    /** Runs chart "child" with inp = {chart.x}; its out comes back as result and into the given local name. */
    private static String enclosingParent(String mode, String localName, String next) {
        // Both return parameters read the child's out. localName lets a test pass a malformed name
        // such as '{ret'.
        String enclosing = "<step LOCATION name='E1' factory-id='enclosing-step' chart-path='child' execution-mode='" + mode + "'>"
            + "<parameters><parameter><name>inp</name><expression>{chart.x}</expression></parameter></parameters>"
            + "<return-parameters><return-parameter><enclosed-name>out</enclosed-name><local-name>result</local-name></return-parameter>"
            + "<return-parameter><enclosed-name>out</enclosed-name><local-name>" + localName + "</local-name></return-parameter>"
            + "</return-parameters></step>";
        return column(enclosing, transition(next), end());
    }

    /** Branch A sets chart.a and goes on unless cancellable, branch B sets chart.b; both wait for tag GateB. */
    private static String parallelChart(String cancelCondition) {
        // An empty condition adds no cancel attributes, and branch A's transition is then true
        // instead of waiting on GateB.
        String cancel = cancelCondition.isEmpty() ? "" : " enable-cancel-condition='true' cancel-condition='" + cancelCondition + "'";
        String branches = at(0, 0, action("A", "chart.a = 1")) + at(0, 1, transition(cancel.isEmpty() ? "true" : "{[default]GateB}"))
            + at(1, 0, action("B", "chart.b = 1")) + at(1, 1, transition("{[default]GateB}"));
        // Branch cells use coordinates inside the parallel, columns 0 and 1, while the parallel
        // itself is placed at cell 1 2 in the chart.
        return chart(at(1, 0, begin()), at(1, 1, transition("true")),
            at(1, 2, "<parallel LOCATION size='2 4'" + cancel + ">" + branches + "</parallel>"),
            at(1, 6, transition("true")), at(1, 7, end()));
    }
}
