/*
 * Runs another chart as a child of this step. On activation the step evaluates the passed
 * parameters in its own scope and adds the parent chart scope and this step's scope. It then
 * either starts the child chart or, after a restore, restarts the child instance whose id is saved
 * in the step scope under "instanceId". The step's work is a pausable wrapper around the child's
 * completion future, so the step stays active until that future finishes. On completion, return
 * parameters are copied into this chart's scope or into scopes named by brace-wrapped dotted
 * paths. Pause, resume and cancel are forwarded to the child. Deactivation cancels the child
 * unless the mode is RunUntilCompletion.
 */
package com.garvozo.sfc.elements.steps.enclosing;

import com.google.common.base.Optional;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.StepController;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.util.PausableFutureStepWork;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.util.ChartExecutionException;
import com.garvozo.sfc.util.ChartScopeExpressionParseContext;
import com.garvozo.sfc.util.ScopeResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnclosingStep extends AbstractChartElement<StepDefinition> implements StepElement {

    /**
     * Passed to the chart manager as the starting user for every child chart this step launches.
     */
    public static final String ENCLOSING_STEP_USER = "EnclosingStep";
    private final ELParserHarness parserHarness = new ELParserHarness();
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Volatile, so the assignment in activateStep is visible to any thread that later runs the
     * pause, resume, cancel or deactivate methods.
     */
    private volatile ChartInstance enclosedChart;
    private final String projectName;
    /**
     * The path of the chart containing this step. Its parent path is the base for resolving a
     * relative child chart path.
     */
    private final StringPath rootPath;
    private final String chartPath;
    private final ExecutionMode executionMode;


    /**
     * Created on each activation. resumeStep hands this same object to the controller again.
     */
    private PausableFutureStepWork runner;

    private ScopeContext scopeContext;

    /**
     * When true, the next activation reattaches to the saved child instance instead of starting a
     * new one. The flag is cleared after a successful restart.
     */
    private boolean startingFromPersistedState = false;

    public EnclosingStep(ChartContext chartContext, StepDefinition definition, ScopeContext scopeContext) {
        super(chartContext, definition);

        this.scopeContext = scopeContext;
        rootPath = StringPath.parse(chartContext.getChartPath());
        projectName = chartContext.getResourceId().getProjectName();
        chartPath = getDefinition().getProperties().get(EnclosingStepProperties.CHART_PATH);
        executionMode = getDefinition().getProperties().get(EnclosingStepProperties.EXECUTION_MODE);
    }

    protected boolean runToCompletion() {
        // Only RunUntilCompletion leaves the child running once this step deactivates.
        return executionMode == ExecutionMode.RunUntilCompletion;
    }

    public ScopeContext getScopeContext() {
        return scopeContext;
    }

    @Override
    public void activateStep(StepController context) {
        CompletableFuture<?> chartFuture = null;
        try {
            ExpressionParamCollection passedParams = getDefinition().getProperties()
                    .getNonNull(EnclosingStepProperties.PASSED_PARAMS, new ExpressionParamCollection());

            Map<String, Object> parameters = new HashMap<>();

            ScopeResolver scopeResolver = new ScopeResolver(getScopeContext(), getChartContext().getScopeLocator());

            ExpressionParseContext parseContext = new ChartScopeExpressionParseContext(
                    scopeResolver,
                    getChartContext().getGatewayContext().getTagManager(),
                    getChartContext().getGatewayContext().getExpressionFunctionFactory());

            // Each value is evaluated once in this step's scope, and a bad-quality result is
            // stored as null. On a parse or execution failure the chart is aborted and that name
            // is left out of the map.
            passedParams.forEach(p -> {
                String name = p.getName();
                String expression = p.getExpression();
                try {
                    QualifiedValue qv = parserHarness.parse(expression, parseContext).execute();
                    Object v = qv.getQuality().isGood() ? qv.getValue() : null;
                    parameters.put(name, v);
                } catch (Exception e) {
                    logger.error("Error parsing expression: {}", expression, e);
                    getChartContext().abort(e);
                }
            });
            // These two keys are put last. A passed parameter named "parent" or "enclosingStep" is
            // therefore overwritten.
            parameters.put("parent", getChartContext().getChartScope());
            parameters.put("enclosingStep", getScopeContext().getStepScope());


            UUID enclosedChartId;

            // Restore path: the id comes from the step scope and the existing instance is started
            // again. The parameters evaluated above are not passed to the child in this branch.
            if (startingFromPersistedState) {
                enclosedChartId = (UUID)getScopeContext().getStepScope().get("instanceId");
                this.enclosedChart = ChartManager.get().getChart(enclosedChartId);
                if (this.enclosedChart == null) {
                    getChartContext().abort(new Exception(String.format("Enclosed chart instance '%s' was not found in the chart manager", enclosedChartId)));
                    return;
                }

                this.enclosedChart.start();
                startingFromPersistedState = false;
            } else {
                StringPath pathToChart = StringPath.parse(chartPath);
                // A relative chart path is resolved against the folder that holds this chart.
                if (StringPath.isRelative(pathToChart)) {
                    pathToChart = StringPath.removeRelative(pathToChart, rootPath.getParentPath());
                }

                // This chart's context is passed so the manager can link the new child to it.
                enclosedChartId = ChartManager.get().startChart(
                        projectName,
                        pathToChart.toString(),
                        parameters,
                        ENCLOSING_STEP_USER,
                        getChartContext());

                this.enclosedChart = ChartManager.get().getChart(enclosedChartId);
            }
            //save off the enclosed chart id so the instance can be found again later
            getScopeContext().getStepScope().put("instanceId", enclosedChartId);

            // whenComplete returns a new future that completes only after this callback has run.
            // Because the runner waits on that future, the step ends after the return values are
            // copied. `chart` is null when the child's future completed exceptionally, and then
            // nothing is copied.
            chartFuture = this.enclosedChart.completionFuture().whenComplete((chart, t) -> {

                if (chart != null) {
                    PyChartScope localScope = getChartContext().getChartScope();
                    PyChartScope enclosedScope = chart.getChartScope();

                    ReturnParamCollection returnParams = getDefinition()
                            .getProperties()
                            .getOrElse(EnclosingStepProperties.RETURN_PARAMS, new ReturnParamCollection());
                    returnParams.forEach(rp -> {
                        String localName = rp.getLocalName();
                        String enclosedName = rp.getEnclosedName();

                        // A plain local name is written straight into this chart's scope. For
                        // example, local "total" with enclosed "sum" sets total to the child's
                        // sum.
                        if (!(localName.contains("{")||localName.contains("}"))) {
                            localScope.setVariable(localName, enclosedScope.get(enclosedName));
                        } else {
                            // The brace form needs a '}' somewhere after the first '{'.
                            // "{step.count}" is accepted and becomes "step.count". "}x{" is
                            // rejected as malformed and aborts the chart.
                            if (localName.indexOf('}', localName.indexOf('{')) > -1) {
                                Object value = enclosedScope.get(enclosedName);
                                String parameterName = localName.replaceAll("[{}]", "");
                                // A stripped name that is already a key in the scope context's
                                // chart scope is replaced there directly.
                                if (getScopeContext().getChartScope().containsKey(parameterName)) {
                                    getScopeContext().getChartScope().replace(parameterName, value);
                                } else {
                                    // Otherwise the name is split at its last dot.
                                    // "super.step.count" resolves the scope "super.step" and sets
                                    // the key "count".
                                    int valueIndex = parameterName.lastIndexOf('.');
                                    String name = parameterName.substring(valueIndex + 1, parameterName.length());
                                    PyChartScope scope = scopeResolver.resolve(parameterName.substring(0, valueIndex));

                                    // The key must already exist in the resolved scope. A missing
                                    // scope or key aborts the chart with the enclosed parameter
                                    // name in the error.
                                    if (scope != null && scope.hasKey(name)) {
                                        scope.setVariable(name, value);
                                        logger.debug("SFC Param '{}' scope: {}", parameterName, scope.asString());
                                    } else {
                                        getChartContext().abort(new ChartExecutionException(
                                                enclosedName,
                                                "parameter '" + parameterName + "' not found"));
                                    }
                                }
                            } else {
                                getChartContext().abort(new ChartExecutionException(
                                        enclosedName,
                                        "parameter name '" + localName + "' malformed"));
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Setup errors are logged at debug level with the message only, then abort this chart.
            logger.debug("Error creating chart: {}: {}", chartPath, e.getMessage());
            getChartContext().abort(e);
        }

        runner = new PausableFutureStepWork(chartFuture);
        // The controller runs the runner, which follows the completion future above.
        context.execute(runner);
    }

    @Override
    public void deactivateStep() {
        // Null when activation failed before a child instance was assigned.
        if (enclosedChart != null) {
            if (!runToCompletion()) {
                // Cancels the child unless the mode is RunUntilCompletion.
                enclosedChart.cancel();
            }
        }
    }

    @Override
    public void pauseStep() {
        // The child is paused first, then the runner tracking it.
        enclosedChart.pause();
        runner.pause();
    }

    @Override
    public void resumeStep(StepController controller) {
        enclosedChart.resume();
        // After the child resumes, the same runner is resubmitted to the controller passed to this
        // call.
        controller.execute(runner);
    }

    @Override
    public void cancelStep() {
        if (enclosedChart != null) {
            // Unlike deactivateStep, this cancels the child in every execution mode.
            enclosedChart.cancel();
        }
    }

    public void setStartingFromPersistedState(boolean startingFromPersistedState) {
        this.startingFromPersistedState = startingFromPersistedState;
    }

    /**
     * Absent until an activation has stored "instanceId" in the step scope.
     */
    public Optional<UUID> getEnclosedChartInstanceId() {
        return Optional.fromNullable((UUID) getScopeContext().getStepScope().get("instanceId"));
    }

}
