/*
 * Chart XML is read into a ChartUIModel with a registry of three step delegates and compiled with
 * ChartCompiler, the same path the gateway and designer take. One test walks the compiled
 * definition graph from the begin element, another checks the errors reported for broken charts.
 * Further tests cover the model surviving a write and re-read, and an unknown step type failing
 * the read. The XML fragments carry fixed ids and locations so one fragment can be reused, with
 * variants made by string replacement of those ids and locations.
 */
package com.garvozo.sfc.uimodel;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.StepRegistry;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.ParallelDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.definitions.TransitionDefinition;
import com.garvozo.sfc.elements.steps.action.AbstractActionStepDelegate;
import com.garvozo.sfc.elements.steps.begin.AbstractBeginStepDelegate;
import com.garvozo.sfc.elements.steps.end.AbstractEndStepDelegate;
import com.garvozo.sfc.uimodel.ChartCompilationResults.CompilationError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Chart XML read by ChartUIModel and compiled by ChartCompiler, as the gateway and the
 * designer do.
 */
public class ChartCompilerTest {

    /**
     * `getStepFactory` answers absent for any id not in the map; the last test expects reading a
     * step with such an id to throw XmlParseException.
     */
    static final StepRegistry REGISTRY = new StepRegistry() {
        final Map<String, StepDelegate> delegates = Map.of(
            "begin-step", new AbstractBeginStepDelegate() {},
            "action-step", new AbstractActionStepDelegate(),
            "end-step", new AbstractEndStepDelegate() {});

        @Override
        public Optional<? extends StepDelegate> getStepFactory(String factoryId) {
            return Optional.fromNullable(delegates.get(factoryId));
        }
    };

    /**
     * Locations are column then row: begin at row 0, the transition at row 1, S1 at row 2, and
     * END's own transition and end step at rows 3 and 4, a straight vertical chain.
     */
    static final String BEGIN = "<step id='00000000-0000-0000-0000-000000000001' location='0 0' name='__begin' factory-id='begin-step'/>";
    static final String TRANSITION = "<transition id='00000000-0000-0000-0000-000000000002' location='0 1'>%s</transition>";
    static final String ACTION = "<step id='00000000-0000-0000-0000-000000000003' location='0 2' name='S1' factory-id='action-step'>"
        + "<start-script>chart.y = 1</start-script></step>";
    /**
     * END brings its own true transition, so it can follow a step directly.
     */
    static final String END = "<transition id='00000000-0000-0000-0000-000000000004' location='0 3'>true</transition>"
        + "<step id='00000000-0000-0000-0000-000000000005' location='0 4' name='End' factory-id='end-step'/>";

    static ChartUIModel read(String body) throws XmlParseException {
        // The onstart script sets chart.x, the variable the transition expressions test.
        String xml = "<?xml version='1.0'?><sfc zoom='1.0' canvas='10 10' execution-mode='Callable'>"
            + "<onstart>chart.x = 0</onstart>" + body + "</sfc>";
        return ChartUIModel.fromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), REGISTRY);
    }

    static List<String> errors(ChartCompilationResults results) {
        return results.getErrors().stream().map(CompilationError::getMessage).collect(Collectors.toList());
    }

    @Test
    public void validChartCompilesToItsDefinition() throws Exception {
        // "&gt;" is XML text and reaches the definition as ">", as the expression check below
        // shows.
        ChartUIModel model = read(BEGIN + String.format(TRANSITION, "{chart.x} &gt; 5") + ACTION + END);
        ChartCompilationResults results = new ChartCompiler(model, REGISTRY).compile();

        assertTrue(errors(results).toString(), results.isSuccessful());
        ChartDefinition chart = results.getChartDefinition();
        assertEquals("chart.x = 0", chart.getOnStartScript());

        // Each hop takes the first next element: begin, transition, action, transition, end.
        StepDefinition begin = (StepDefinition) chart.getBeginElement();
        assertTrue(begin.isBeginStep());
        TransitionDefinition transition = (TransitionDefinition) begin.getNextElements().get(0);
        assertEquals("{chart.x} > 5", transition.getExpression());
        StepDefinition action = (StepDefinition) transition.getNextElements().get(0);
        assertEquals("action-step", action.getFactoryId());
        ElementDefinition end = action.getNextElements().get(0).getNextElements().get(0);
        assertTrue(((StepDefinition) end).isEndStep());

        // a stray step in a parallel is only a warning, and the parallel keeps its branch
        String parallel = "<parallel id='00000000-0000-0000-0000-000000000006' location='0 2' size='2 4'>"
            + ACTION.replace("3' location='0 2'", "7' location='0 0'") + String.format(TRANSITION, "true").replace("2' location", "8' location")
            + ACTION.replace("3' location='0 2' name='S1'", "9' location='1 1' name='S2'") + "</parallel>";
        // The parallel at row 2 with size "2 4" holds S1 at "0 0" and its transition at "0 1",
        // with S2 at "1 1" outside their column; END moves to rows 6 and 7 below the block.
        ChartCompilationResults warned = new ChartCompiler(read(BEGIN + String.format(TRANSITION, "true") + parallel
            + END.replace("'0 3'", "'0 6'").replace("'0 4'", "'0 7'")), REGISTRY).compile();
        // Exactly one warning, and the chart still compiles.
        assertTrue(errors(warned).toString(), warned.isSuccessful() && warned.getWarningCount() == 1);
        ParallelDefinition block = (ParallelDefinition) warned.getChartDefinition().getBeginElement().getNextElements().get(0).getNextElements().get(0);
        // Only the S1 branch is a start element of the block; S2 is not counted.
        assertEquals(1, block.getStartElements().size());
    }

    @Test
    public void compilerReportsItsErrors() throws Exception {
        // The begin step is left out of the body.
        ChartCompilationResults noBegin = new ChartCompiler(read(ACTION + END), REGISTRY).compile();
        assertFalse(noBegin.isSuccessful());
        assertTrue(errors(noBegin).contains("No begin step."));

        // Nothing follows ACTION, so the chart cannot reach an end step.
        ChartCompilationResults deadEnd = new ChartCompiler(read(BEGIN + String.format(TRANSITION, "true") + ACTION), REGISTRY).compile();
        assertTrue(errors(deadEnd).contains("Dead end."));

        // The comparison has no right operand.
        ChartCompilationResults badExpression = new ChartCompiler(read(BEGIN + String.format(TRANSITION, "{chart.x} &gt;") + ACTION + END), REGISTRY).compile();
        assertFalse(badExpression.isSuccessful());
        assertTrue(errors(badExpression).toString(),
            errors(badExpression).stream().anyMatch(m -> m.startsWith("Invalid transition expression.")));

        // The start script opens a parenthesis it never closes.
        ChartCompilationResults badScript = new ChartCompiler(read(BEGIN + String.format(TRANSITION, "true")
            + ACTION.replace("chart.y = 1", "chart.y = (") + END), REGISTRY).compile();
        assertTrue(errors(badScript).toString(),
            errors(badScript).stream().anyMatch(m -> m.startsWith("Script compilation error")));
    }

    @Test
    public void modelSurvivesXmlRoundTrip() throws Exception {
        ChartUIModel model = read(BEGIN + String.format(TRANSITION, "{chart.x} &gt; 5") + ACTION + END);
        ChartUIModel again = ChartUIModel.fromXml(
            new ByteArrayInputStream(model.toXml(REGISTRY).getBytes(StandardCharsets.UTF_8)), REGISTRY);

        assertEquals(Iterables.size(model.getChartElements()), Iterables.size(again.getChartElements()));
        // Both serialisations are compared, not the input, because the input's formatting and
        // attributes need not match what `toXml` writes.
        assertEquals(model.toXml(REGISTRY), again.toXml(REGISTRY));
    }

    @Test(expected = XmlParseException.class)
    public void unknownStepTypeIsAParseError() throws Exception {
        // Reading alone must fail; compilation is never reached.
        read(BEGIN.replace("begin-step", "no-such-step"));
    }
}
