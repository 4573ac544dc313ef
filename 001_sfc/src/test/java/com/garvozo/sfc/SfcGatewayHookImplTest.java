/*
 * Exercises the module hook on a gateway started through TestGateway: the chart manager is
 * registered as a module service and removed again on close, and script functions work before
 * licensing but starts are refused. It also shows how chart resources become compiled definitions:
 * a chart that fails to compile stays as a key with a null value, a save replaces the definition,
 * and new or deleted resources are followed.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.sfc.api.ChartManagerService;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.garvozo.sfc.TestGateway.action;
import static com.garvozo.sfc.TestGateway.begin;
import static com.garvozo.sfc.TestGateway.chart;
import static com.garvozo.sfc.TestGateway.end;
import static com.garvozo.sfc.TestGateway.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Module start and stop and the charts compiled from the project, on a gateway the host's
 * launcher starts.
 */
public class SfcGatewayHookImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A chart that runs through S1 to its end.
     */
    static final String VALID = chart("Callable", "",
        begin(), transition("true"), action("S1", "def onStart(chart, step):\n\tpass"), transition("true"), end());
    /**
     * S1 has no outgoing transition, so this chart fails to compile with a "Dead end." error.
     */
    static final String DEAD_END = chart("Callable", "", begin(), transition("true"), action("S1", "pass"));

    static ProjectResourceId id(String path) {
        return new ProjectResourceId(TestGateway.PROJECT, ChartUIModel.RESOURCE_TYPE, path);
    }

    @Test
    public void hookStartsAndStops() throws Exception {
        // Neither licensed nor opened in try-with-resources, because closing the gateway is part
        // of what this test checks.
        TestGateway gateway = new TestGateway(folder.getRoot().toPath()).withChart("a", VALID).start();
        ChartManagerService service = gateway.context.getModuleServicesManager().getService(ChartManagerService.class);
        assertSame(gateway.chartManager(), service);

        // An empty result still carries its columns, with instanceId first.
        Dataset running = (Dataset) gateway.script("result = system.sfc.getRunningCharts()").__tojava__(Dataset.class);
        assertEquals(0, running.getRowCount());
        assertEquals("instanceId", running.getColumnNames().get(0));

        // The trial refusal reaches the caller as a RuntimeException from the script call, so the
        // test searches its toString for the message.
        try {
            gateway.script("system.sfc.startChart('test', 'a', {})");
            fail("the trial check must refuse the start");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("Trial expired; chart not started: 'a'"));
        }

        gateway.close();
        assertNull(gateway.context.getModuleServicesManager().getService(ChartManagerService.class));
    }

    @Test
    public void chartResourcesAreCompiledAndFollowed() throws Exception {
        try (TestGateway gateway = new TestGateway(folder.getRoot().toPath())
            .withChart("a", VALID).withChart("folder/broken", DEAD_END).start().licensed()) {
            Map<ProjectResourceId, ChartDefinition> definitions = gateway.chartManager().getChartDefinitions();
            ChartDefinition first = definitions.get(id("a"));
            assertNotNull(first);
            // A chart that failed to compile remains as a key whose value is null.
            assertTrue(definitions.containsKey(id("folder/broken")));
            assertNull(definitions.get(id("folder/broken")));

            try {
                gateway.chartManager().startChart(TestGateway.PROJECT, "folder/broken", new HashMap<>(), "test");
                fail("a chart that failed to compile must not start");
            } catch (Exception e) {
                // The refusal message goes on to give the compile error.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot start chart 'folder/broken', invalid definition"));
                assertTrue(e.getMessage(), e.getMessage().contains("Dead end."));
            }

            // The save replaces the definition with a new object; the earlier object keeps its own
            // flag value.
            gateway.saveChart("a", VALID.replace("<sfc ", "<sfc hot-editable='true' "));
            ChartDefinition second = gateway.chartManager().getChartDefinitions().get(id("a"));
            assertNotNull(second);
            assertTrue(second.isHotEditable());
            assertFalse(first.isHotEditable());

            gateway.saveChart("new", VALID);
            assertNotNull(gateway.chartManager().getChartDefinitions().get(id("new")));

            // Deleting the resource removes its key, not just its value.
            gateway.deleteChart("a");
            assertFalse(gateway.chartManager().getChartDefinitions().containsKey(id("a")));
        }
    }
}
