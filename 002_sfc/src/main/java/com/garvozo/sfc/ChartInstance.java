/*
 * Creates and runs one instance of a chart built from a ChartDefinition. The nested builder fills
 * in the fields, wraps each element definition in a container, and starts a chart-level state
 * machine in ChartStopped. Start, pause, resume, cancel and abort requests go into that state
 * machine. The on…Requested callbacks it calls (this class is its ChartEventHandler) pass the
 * matching element event to every top-level container while holding the execution-context lock.
 * Element state changes come back through fireElementEvent, which keeps the active-element set and
 * a running-element count up to date and tells the parent observer. When the execution context's
 * work completes, the completion script runs on the execution queue, then cleanup runs and
 * completionFuture completes; a debug controller can block execution at breakpoints.
 */
package com.garvozo.sfc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ExecutionQueue;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.PyFunctionalChartScope;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.ScopeLocator;
import com.garvozo.sfc.api.elements.ChartElement;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.ParallelDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.definitions.TransitionDefinition;
import com.garvozo.sfc.elements.ElementContainer;
import com.garvozo.sfc.elements.ParallelElement;
import com.garvozo.sfc.elements.SfcTagReferenceLocation;
import com.garvozo.sfc.elements.StepContainer;
import com.garvozo.sfc.elements.TransitionContainer;
import com.garvozo.sfc.elements.expressions.ExpressionTransition;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.enclosing.EnclosingStep;
import com.garvozo.sfc.fsm.StateContext;
import com.garvozo.sfc.fsm.chart.ChartEvent;
import com.garvozo.sfc.fsm.chart.ChartEventHandler;
import com.garvozo.sfc.fsm.chart.ChartState;
import com.garvozo.sfc.fsm.chart.ChartStopped;
import com.garvozo.sfc.fsm.element.ElementEvent;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.util.ChartExecutionException;
import com.garvozo.sfc.util.ElementDefinitions;
import com.garvozo.sfc.util.PyCompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * instance of a Chart, initialized from a ChartDefinition
 */
public class ChartInstance implements ChartContext, ChartEventHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set by the builder, by onStartRequested, or by onInitPauseRequested when still null; the
     * once-a-second running-time task reads it, so it must be set before initExecutors is called.
     */
    private volatile Date startDate;
    /**
     * Null until initExecutors schedules the task; the null checks in the start and init-pause
     * handlers stop it being scheduled twice, and cleanup cancels it and sets it back to null.
     */
    private volatile ScheduledFuture<?> runningTimeTask;

    /**
     * Written by abort; when the cause is a ChartExecutionException, abortSource takes that
     * exception's source and this field keeps the wrapped cause instead; both are read by the
     * abort log line and by getAbortMessage.
     */
    private volatile Throwable abortCause;
    private volatile String abortSource;
    /**
     * Completed with this instance by the "finalize" queue task, after cleanup, once the
     * completion script and final chart event are done.
     */
    private final CompletableFuture<ChartInstance> completionFuture = new CompletableFuture<>();

    /**
     * When null, chart and element state changes are not reported to anyone and no pre-start
     * notification is sent.
     */
    private ChartObserver parentObserver = null;

    /**
     * Holds every element, including those inside parallel branches (buildElement adds those as it
     * recurses), and is the lookup map for getElement, getElementStatus and the debug checks.
     */
    private final Map<UUID, ChartElement> elements = Maps.newConcurrentMap();
    /**
     * Holds only the elements reached by walking from the begin element; the stop, cancel, abort,
     * pause and resume handlers send their element events to these alone.
     */
    private final Map<UUID, ChartElement> topLevelElements = Maps.newConcurrentMap();
    /**
     * Updated on every element state change, before the observer is told, so its running count
     * always reflects the latest state of each element.
     */
    private final ElementStateTracker elementStateTracker = new ElementStateTracker();

    // ids of the steps and parallel blocks that are currently active
    private Set<UUID> currentElementIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Present when the instance is restored from a saved state; buildElement then hands active
     * branch elements to their parallel block and marks active enclosing steps as restored.
     */
    private Optional<ChartStateEnum> previousPersistedState = Optional.empty();
    /**
     * True when restoring from any saved state other than Stopped, so onStartRequested skips the
     * onStart script.
     */
    private volatile boolean suppressStartScript = false;
    /**
     * Defaults to true; setActive clears it, which alone makes needsRedundantSync return false.
     */
    private volatile boolean chartIsActive = true;

    /**
     * Both contexts are created at the end of build(), after every element exists, so no code may
     * use them while elements are still being built.
     */
    private ExecutionContext executionContext;
    private StateContext<ChartEvent> stateContext;

    private ChartContext parentContext;
    private GatewayContext context;
    private String chartPath;
    private ChartDefinition chartDefinition;
    private PyFunctionalChartScope chartScope;
    private UUID instanceId;
    /**
     * Blank by default; when set it is appended to the instance id, after a dash, in the logging
     * context.
     */
    private String redundantRole = "";
    private ResourceId resourceId;
    private String startedBy;
    /**
     * Set by the stop, cancel or abort handler to the event that ends the chart; it selects the
     * completion script, and null tells onChartWorkFinished that the elements finished without a
     * request, so it requests a stop first.
     */
    private volatile ChartEvent completionEvent = null;
    /**
     * Starts as the no-op controller so debug calls work before start(); start() replaces it based
     * on the chart scope's "debug" value.
     */
    private IDebugController debugController = new NonDebugController();
    private MDCUtils.MDCDetails logDetails;


    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static ChartInstanceBuilder newBuilder() {
        return new ChartInstanceBuilder();
    }

    /**
     * Builder to handle the tedious initialization of the chart's instance variables.
     */
    public static class ChartInstanceBuilder {

        /**
         * Every setter writes straight into this one instance, so build() returns the same object
         * the setters configured.
         */
        private final ChartInstance instance = new ChartInstance();
        /**
         * Kept on the builder, not the instance, because it is only read once in build() to fill
         * the active-element set.
         */
        private Optional<List<UUID>> startElementIds = Optional.empty();

        /**
         * The setters only store values; defaults, derived scope variables and element
         * construction all happen in build().
         */
        public ChartInstanceBuilder gatewayContext(GatewayContext context) {
            instance.context = context;
            return this;
        }

        public ChartInstanceBuilder instanceId(UUID instanceId) {
            instance.instanceId = instanceId;
            return this;
        }

        public ChartInstanceBuilder redundantRole(String redundantRole) {
            instance.redundantRole = redundantRole;
            return this;
        }

        public ChartInstanceBuilder parentContext(ChartContext parentContext) {
            instance.parentContext = parentContext;
            return this;
        }

        public ChartInstanceBuilder chartPath(String chartPath) {
            instance.chartPath = chartPath;
            return this;
        }

        public ChartInstanceBuilder chartDefinition(ChartDefinition chartDefinition) {
            instance.chartDefinition = chartDefinition;
            return this;
        }

        public ChartInstanceBuilder resourceId(ResourceId resourceId) {
            instance.resourceId = resourceId;
            return this;
        }

        public ChartInstanceBuilder startedBy(String startedBy) {
            instance.startedBy = startedBy;
            return this;
        }

        public ChartInstanceBuilder startDate(Date startDate) {
            instance.startDate = startDate;
            return this;
        }

        public ChartInstanceBuilder chartScope(Optional<PyFunctionalChartScope> chartScope) {
            // An empty Optional gives a fresh scope; if this setter is never called, build() also
            // creates one.
            instance.chartScope = chartScope.orElseGet(PyFunctionalChartScope::new);
            return this;
        }

        public ChartInstanceBuilder previousPersistedState(Optional<ChartStateEnum> previousPersistedState) {
            instance.previousPersistedState = previousPersistedState;
            // Any saved state except Stopped means the chart had already run its start step, so
            // the onStart script is not run again.
            if (previousPersistedState.isPresent() && previousPersistedState.get() != ChartStateEnum.Stopped) {
                instance.suppressStartScript = true;
            }
            return this;
        }

        public ChartInstanceBuilder startElementIds(Optional<List<UUID>> startElementIds) {
            this.startElementIds = startElementIds;
            return this;
        }

        public ChartInstance build() {
            // A chart built without an id gets a random one.
            if (instance.instanceId == null) {
                instance.instanceId = UUID.randomUUID();
            }

            if (instance.chartScope == null) {
                instance.chartScope = new PyFunctionalChartScope();
            }

            // Set up the MDC map to be used by the logger...
            String redundantRole = StringUtils.isBlank(instance.redundantRole) ? "" : "-" + instance.redundantRole;
            // For example, instance id X with role "backup" is logged as "X-backup", while a blank
            // role gives just "X".
            instance.logDetails = MDCUtils.createDetails("sfc-chart-name", instance.chartPath, "sfc-chart-id",
                    String.format("%s%s", instance.instanceId, redundantRole));

            // Initialize chart scope with key information...
            instance.chartScope.setVariable("instanceId", instance.instanceId.toString());
            // The instance id and chart path are stored as plain values, so scripts can read them
            // like any other chart scope variable.
            instance.chartScope.setVariable("chartPath", instance.chartPath);

            // Setup a functional chart scope to make some info available to the chart scope.
            //   - Functional variables are inserted into the PyFunctionalChartScope map when the chart scope
            //   - variable is accessed.
            instance.chartScope.setFunctionalVariable("running", instance::isRunning);
            // Evaluated only when read, so the value is always the current ordinal; while the
            // debugger is suspended this is the ordinal of Suspended.
            instance.chartScope.setFunctionalVariable("state", () -> instance.getChartState().ordinal());

            // Add in the current step info map if needed...
            if (!instance.chartScope.containsKey("activeSteps")) {
                // A supplied scope that already has activeSteps (for example a restored one) keeps
                // it; otherwise an empty map is added, and the redundancy failover code reads this
                // key.
                instance.chartScope.setVariable("activeSteps", new PyChartScope());
            }

            // The "Start Request" script should not be run if starting from a persisted state that was NOT
            // the idle state.  i.e. the current state's entry action should have been run previously...
            if (instance.previousPersistedState.isPresent() && instance.previousPersistedState.get() != ChartStateEnum.Stopped) {
                instance.suppressStartScript = true;
            }

            // Initialize active elements if necessary...
            if (startElementIds.isPresent() && !startElementIds.get().isEmpty()) {
                // Must come before the elements are built, because buildElement checks this set to
                // move active branch elements into their parallel block and to mark active
                // enclosing steps as restored.
                instance.currentElementIds.addAll(startElementIds.get());
            } else {
                // With no start list, the chart begins at the begin element alone, so
                // chartDefinition must be set before build().
                instance.currentElementIds.add(instance.chartDefinition.getBeginElement().getElementId());
            }

            // build elements now, then State Machines can use initial states set above
            for (ElementDefinition definition : ElementDefinitions.walk(instance.chartDefinition.getBeginElement())) {

                // buildElement also adds every element nested in parallel branches to the elements
                // map; only the elements on the main walk go into topLevelElements.
                ChartElement element = instance.buildElement(definition, instance);
                instance.elements.put(definition.getElementId(), element);
                instance.topLevelElements.put(definition.getElementId(), element);

                // dump out top-level elements...
                if (instance.logger.isDebugEnabled()) {
                    // Only the debug log uses this block; it prints top-level steps, and for each
                    // parallel block every step found by walking each branch, prefixed with
                    // "Branch ".
                    if (element instanceof StepContainer container) {
                        if (container.getDefinition().getElementType() == ElementDefinition.ElementType.Parallel) {
                            instance.logger.debug("Parallel Block = [{}]", container.getDefinition().getElementId());
                            List<ElementDefinition> startElements = ((ParallelDefinition)container.getDefinition()).getStartElements();
                            for (ElementDefinition branchStart : startElements) {
                                for (ElementDefinition def : ElementDefinitions.walk(branchStart)) {
                                    if (def instanceof StepDefinition) {
                                        instance.printStep((StepDefinition)def, "Branch ");
                                    }
                                }
                            }
                        } else {
                            instance.printStep((StepDefinition)container.getDefinition(), "");
                        }
                    }
                }
            }

            // The execution context runs on the shared executor and carries the same logging
            // details, so logs from queued work are tagged with this chart.
            instance.executionContext = new ExecutionContext(ChartContext.SharedExecutor, instance.logDetails, "chart");
            // The chart state machine starts in ChartStopped and is labelled "chart:" plus the
            // instance id.
            instance.stateContext = new StateContext<>(instance, new ChartStopped(), "chart:" + instance.instanceId);
            // Each chart state change is passed to fireChartEvent, which forwards it to the parent
            // observer.
            instance.stateContext.setListener(instance::fireChartEvent);
            return instance;
        }
    }

    /**
     * Debug output only; a step with no Name property is shown by its factory id.
     */
    private void printStep(StepDefinition def, String preamble) {
        String name = def.getProperties().get(ChartStepProperties.Name);
        if (name == null) {
            name = def.getFactoryId();
        }
        logger.debug("{}Step '{}' = [{}]", preamble, name, def.getElementId());
    }

    private ChartInstance() {
        // do nothing, use newBuilder() to create ChartInstance
    }

    @Override
    public MDCUtils.MDCDetails getLogDetails() {
        return logDetails;
    }

    /**
     * Must be set before start() to get the onBeforeChartStart call and the state-change
     * notifications.
     */
    public void setParentObserver(ChartObserver parentObserver) {
        this.parentObserver = parentObserver;
    }

    @Override
    public ScopeLocator getScopeLocator() {
        // A new aggregator is returned on each call; it holds no state.
        return new ScopeLocatorAggregator();
    }

    /**
     * Listener callback, forward event to observer for status and logging
     */
    protected void fireChartEvent(Enum<?> previous, Enum<?> current) {
        // Both values are cast to ChartStateEnum, so the chart state machine must report its
        // states with that enum.
        if (parentObserver != null) {
            // The observer is notified inline, on the thread that is running the state transition.
            parentObserver.onChartStateChange(
                    getInstanceId(), (ChartStateEnum) previous, (ChartStateEnum) current);
        }
    }

    /**
     * @param active - indicates whether to allow charts to internally sync on redundant failover
     */
    public void setActive(boolean active) {
        // Lets the redundancy code switch peer syncing off for this chart without touching its
        // definition.
        chartIsActive = active;
    }

    /**
    * Indicates whether the chart should be synced with the peer gateway
    *
    * @return true if the chart should be synced
    */
    public boolean needsRedundantSync() {
        // All three must hold: redundancy is enabled and this node is active, the definition asks
        // for sync, and setActive has not cleared the flag.
        return isRedundantActiveNode() && chartDefinition.isRedundantSync() && chartIsActive;
    }

    /**
     * Listener callback, forward event to observer for status and logging
     */
    protected void fireElementEvent(ElementDefinition.ElementType elementType, UUID elementId, Enum<?> previous,
                                    Enum<?> current) {

        // Recorded first, for every element type, so the running count stays correct even for
        // transitions, which do not change the active set.
        elementStateTracker.update(elementId, (ElementStateEnum) current);

        if (parentObserver != null)
            parentObserver.onElementStateChange(instanceId, elementId, (ElementStateEnum) previous, (ElementStateEnum) current);

        // update current step list
        if (ElementDefinition.ElementType.Step == elementType || ElementDefinition.ElementType.Parallel == elementType) {
            // Only Inactive to Activating adds an id and only Deactivating to Inactive removes
            // one; other changes, such as Active to Paused, leave the set as it is, and
            // transitions are never added.
            if (ElementStateEnum.Inactive == previous && ElementStateEnum.Activating == current) {
                // Uses the set's own monitor, the same one getCurrentElementIds and
                // updateChartFromPeer hold for their multi-step changes, so those never see a
                // half-done update.
                synchronized (currentElementIds) {
                    currentElementIds.add(elementId);
                }
            } else if (ElementStateEnum.Deactivating == previous && ElementStateEnum.Inactive == current) {
                synchronized (currentElementIds) {
                    currentElementIds.remove(elementId);
                }
            }
        }
    }

    /**
     * Every element is cast to ElementContainer, and each result is keyed by the element id in its
     * own status rather than the map key.
     */
    public Map<UUID, ChartStatus.ElementStatus> getElementStatus() {
        Map<UUID, ChartStatus.ElementStatus> elementStatus = Maps.newHashMap();
        for (ChartElement element : elements.values()) {
            ElementContainer container = (ElementContainer) element;
            ChartStatus.ElementStatus status = container.getElementStatus();
            elementStatus.put(status.getElementId(), status);
        }
        return elementStatus;
    }

    /**
     * Used to set/update a step's step scope variables.
     *
     * @param stepId       The UUID of the step who's step scope should be updated.
     * @param variableMap  A dictionary of key/value pair variables to insert into the step's step scope variable map.
     */
    public void setStepVariables(UUID stepId, PyObject variableMap) {
        // A null result (unknown id) fails the instanceof check below and gets the same warning as
        // a non-step element.
        ChartElement elem = getElement(stepId);
        if (!(elem instanceof StepContainer se)) {
            // Log a warning about trying to set variables on a virtual step or incorrect id
            logger.warn("Attempted to set variables on element id '{}' which is not a step element.", stepId);
            return;
        }

        // Variables are accepted only in Active, Activating, Paused or Pausing; an inactive or
        // stopping step is left unchanged and a warning is logged.
        ElementStateEnum stepState = (ElementStateEnum) se.getStateContext().getState().enumValue();
        if (stepState != ElementStateEnum.Active && stepState != ElementStateEnum.Activating &&
                stepState != ElementStateEnum.Paused && stepState != ElementStateEnum.Pausing) {
            // Log a warning about trying to set variables on an invalid step state
            logger.warn("Attempted to set variables on element id '{}' which is not currently active.", stepId);
            return;
        }

        // Each key of the given mapping is written into the live step scope, replacing existing
        // values and leaving other keys alone; for example {"count": 3} sets only count to 3.
        PyChartScope scope = se.getScopeContext().getStepScope();
        for (PyObject key : variableMap.asIterable()) {
            scope.__setitem__(key, variableMap.__finditem__(key));
        }
    }

    @Override
    public boolean isRunning() {
        // Starting, Resuming and Running count as running, but a child chart also needs its parent
        // to be running, so pausing a parent makes isRunning false for its enclosed charts.
        ChartStateEnum state = ((ChartState) stateContext.getState()).enumValue();
        boolean running = state == ChartStateEnum.Resuming || state == ChartStateEnum.Starting || state == ChartStateEnum.Running;

        return (running && (parentContext == null || parentContext.isRunning()));
    }

    public void start() {
        // The "debug" chart scope value is read on each start; a missing key counts as false and
        // gives the no-op controller.
        if (Boolean.TRUE.equals(TypeUtilities.toBool(chartScope.getOrDefault("debug", Boolean.FALSE)))) {
            debugController = new DebugController();
        } else {
            debugController = new NonDebugController();
        }

        // The observer hears about the chart before the StartRequested event is handled, and so
        // before any state change is reported.
        if (parentObserver != null) {
            // notify the observer before the start event is handled
            parentObserver.onBeforeChartStart(this);
        }

        stateContext.handleEvent(ChartEvent.StartRequested, executionContext);
    }

    public void cancel() {
        // Cancelling the debugger first wakes any thread blocked at a breakpoint and stops later
        // breaks, so the cancel event is not held up by a suspended step.
        debugController.cancel();
        stateContext.handleEvent(ChartEvent.CancelRequested, executionContext);
    }

    /**
     * Puts the chart into the InitPaused state.
     */
    public void initPaused() {
        // Calls the handler directly instead of sending an event, so setup runs before the state
        // machine gets InitPaused.
        onInitPauseRequested(stateContext);
    }

    /**
     * Initialize time keeping variables, now that we are initialized into the InitPaused state
     * @param context the state context
     */
    @Override
    public void onInitPauseRequested(StateContext<ChartEvent> context) {
        // A start date from the builder (for example a restored one) is kept; otherwise the
        // init-pause time becomes the start date.
        logger.debug("Chart is being initialized in InitPaused state");
        if (startDate == null) {
            startDate = new Date();
        }

        if (runningTimeTask == null) {
            // Starting the executors here means the running-time updates and the completion hook
            // are in place even though StartRequested was never handled.
            initExecutors();
        }

        stateContext.handleEvent(ChartEvent.InitPaused, executionContext);
    }

    /**
     * The result kinds of the onRedundantFailover script: NONE keeps the chart as it is, CANCEL
     * and RESTART both carry the enclosed charts to cancel, and GOTO also carries a target step.
     */
    public enum RestartActionType {
        NONE, CANCEL, RESTART, GOTO
    }

    /**
     * container for the restart action (cancel or restart),
     * with the list of enclosed chart instance ids to cancel.
     */
    public static class RestartAction {
        /**
         * Instance ids of enclosed charts found in active enclosing steps; empty when there are
         * none.
         */
        final RestartActionType action;
        final List<UUID> toCancel;

        public RestartAction(RestartActionType action, List<UUID> toCancel) {
            this.action = action;
            this.toCancel = toCancel;
        }
    }

    public static class GotoAction extends RestartAction {
        /**
         * Id of the top-level step whose Name matched the script's goto value.
         */
        final UUID targetStep;
        public GotoAction(List<UUID> toCancel, UUID targetStep) {
            super(RestartActionType.GOTO, toCancel);
            this.targetStep = targetStep;
        }
    }

    /**
     * runs the onRedundantFailover script.
     *
     * @return restart action containing: kind of action, enclosed chart instance ids to cancel
     */
    public RestartAction runRedundancyFailoverScript() {

        // Defaults mean that with no script, or a script that leaves these keys alone, the result
        // is NONE.
        PyChartScope restartActionScope = new PyChartScope();
        restartActionScope.put("cancel", false);
        restartActionScope.put("restart", false);
        restartActionScope.put("goto", "");

        String failoverScript = getChartDefinition().getOnRedundantFailoverScript();

        if (!TypeUtilities.isNullOrEmpty(failoverScript)) {
            PyChartScope activeSteps = (PyChartScope)this.chartScope.get("activeSteps");
            // The script's onRedundantFailover function receives the chart scope, the activeSteps
            // map and this result map; a script failure goes to the onAbort recovery path and
            // leaves the defaults in place.
            invoke(failoverScript, "onRedundantFailover", true, new PyObject[]  {chartScope, activeSteps, restartActionScope});
        }

        // The script must leave cancel and restart as booleans and goto as a string; cancel wins
        // over restart, and restart wins over goto.
        Boolean doChartCancel = ((Boolean) restartActionScope.get("cancel"));
        Boolean doChartRestart = ((Boolean) restartActionScope.get("restart"));
        String chartGoto = ((String) restartActionScope.get("goto"));
        if (doChartCancel) {

            logger.info("Chart {} is being cancelled due to restartAction.cancel being set to True by onRedundantFailover script", this.getInstanceId());

            // This call also restores the step scope of each active step and marks active
            // enclosing steps as restored, besides returning the child ids.
            List<UUID> instancesToCancel = getEnclosingInstances();

            return new RestartAction(RestartActionType.CANCEL, instancesToCancel);
        } else  {
            if (doChartRestart) {

                logger.info("Chart {} is being cancelled and restarted due to restartAction.restart being set to True by onRedundantFailover script", this.getInstanceId());
                List<UUID> instancesToCancel = getEnclosingInstances();
                return new RestartAction(RestartActionType.RESTART, instancesToCancel);

            } else {
                if (!StringUtils.isBlank(chartGoto)) {

                    // Only top-level Step elements are searched, by their Name property, and the
                    // first match in map order is used; steps inside parallel branches cannot be a
                    // goto target.
                    UUID targetElement = null;
                    for (ChartElement topElement : topLevelElements.values()) {
                        if (ElementDefinition.ElementType.Step != topElement.getDefinition().getElementType()){
                            continue;
                        }
                        StepContainer container = (StepContainer) topElement;
                        String stepName = container.getDefinition().getProperties().get(ChartStepProperties.Name);
                        if (stepName != null && stepName.equals(chartGoto)) {
                            targetElement = container.getDefinition().getElementId();
                            break;
                        }
                    }

                    if (targetElement != null) {
                        logger.debug("Chart {} start step changed to {} due to resetAction.goto being set by onRedundantFailover script",
                                this.getInstanceId(), chartGoto);
                        return new GotoAction(getEnclosingInstances(), targetElement);
                    } else {
                        logger.error("Element {} was specified in onRedundantFailover script, but the element was not found in this chart! Chart is aborting.", chartGoto);
                        // After the abort request, control falls through and NONE is returned.
                        abort(new Exception(String.format("Element %s was specified in onRedundantFailover script, but the element was not found in this chart", chartGoto)));
                    }
                }
            }
        }

        return new RestartAction(RestartActionType.NONE, List.of());
    }

    /**
     * Method is called by runRedundancyFailoverScript to find any nested charts that need to
     * be cancelled and/or restarted.
     *
     * @return      List of chart UUIDs currently running beneath this chart.
     */
    private List<UUID> getEnclosingInstances() {
        // For each active element that is a step, the step scope saved in activeSteps (keyed by
        // the id string) is set back on the step, and the enclosed chart id of each enclosing step
        // is collected.
        List<UUID> childInstances = new ArrayList<>();

        PyChartScope activeSteps = (PyChartScope)this.chartScope.get("activeSteps");
        for (UUID currentElementId : currentElementIds) {
            ChartElement element = getElement(currentElementId);

            // Restore the step scope of each active step; enclosing steps also report their enclosed chart
            if (element instanceof StepContainer stepContainer) {
                // The value may be absent for this id, in which case null is passed as the step
                // scope.
                PyChartScope stepScope = (PyChartScope) activeSteps.get(currentElementId.toString());
                stepContainer.getScopeContext().setStepScope(stepScope);
                if ("enclosing-step".equals(stepContainer.getDefinition().getFactoryId())) {
                    // Get the underlying EnclosingStep, and set a flag that the ChartRunning state entry
                    //   action should only go to InitPaused state and not actually run the chart...
                    EnclosingStep enclosed = (EnclosingStep) stepContainer.getStepElement();

                    // Set that this is coming from a persisted EnclosingStep state...
                    enclosed.setStartingFromPersistedState(true);
                    // An enclosing step with no enclosed chart id adds nothing to the list, but it
                    // is still marked as restored.
                    if (enclosed.getEnclosedChartInstanceId().isPresent()) {
                        childInstances.add(enclosed.getEnclosedChartInstanceId().get());
                    }
                }
            }
        }

        return childInstances;
    }

    @Override
    public void pause() {
        // Pausing is handled by onPauseRequested, which fans out to the top-level elements and
        // then sends PauseFinished.
        stateContext.handleEvent(ChartEvent.PauseRequested, executionContext);
    }

    public void resume() {
        // Handled by onResumeRequested, which mirrors the pause fan-out and then sends
        // ResumeFinished.
        stateContext.handleEvent(ChartEvent.ResumeRequested, executionContext);
    }

    @Override
    public void abort(Throwable cause) {
        // For example, a ChartExecutionException with source "S1" wrapping an IOException gives
        // abortSource "S1" and abortCause the IOException; the unwrapped cause is put into the
        // chart scope before the event, so the onAbort script can read it.
        debugController.cancel();
        abortCause = cause;
        if (abortCause instanceof ChartExecutionException) {
            abortSource = ((ChartExecutionException) abortCause).getSource();
            abortCause = abortCause.getCause();
        }
        chartScope.setVariable("abortCause", abortCause);
        stateContext.handleEvent(ChartEvent.AbortRequested, executionContext);
    }

    @Override
    public void onStartRequested(StateContext<ChartEvent> stateContext) {
        // The start time is reset on each start, so runningTime counts from this moment even if
        // the builder supplied a date.
        startDate = new Date();
        chartScope.setVariable("startTime", startDate);
        chartScope.setVariable("runningTime", 0L);

        // A restored chart skips the onStart script but still starts the executors and activates
        // its saved elements.
        if (suppressStartScript) {
            logger.info("Chart has been previously started, the start script will not be run.");
        } else {
            String startScript = getChartDefinition().getOnStartScript();
            if (!TypeUtilities.isNullOrEmpty(startScript)) {
                invoke(startScript, "onStart", true);
            }
        }

        // Guarded so a chart already set up by the init-pause path does not get a second timer or
        // a second completion callback.
        if (runningTimeTask == null) {
            initExecutors();
        }

        // activate all elements in the current state list
        // they will recurse as needed
        currentElementIds.forEach(elementId -> {
            // An unknown id requests an abort, but the loop goes on to activate the remaining ids.
            ElementContainer container = (ElementContainer) elements.get(elementId);
            if (container == null) {
                abort(new Exception(String.format("Element with id '%s' not found in compiled chart", elementId)));
            } else {
                container.getStateContext().handleEvent(ElementEvent.ActivateRequested, executionContext);
            }
        });

        // StartFinished is sent only after every saved active element has been asked to activate.
        stateContext.handleEvent(ChartEvent.StartFinished, executionContext);
        logger.debug("Chart '{}'/{} started.", getChartPath(), getInstanceId());
    }

    private void initExecutors() {
        // Each second the elapsed time is truncated to whole seconds, so 2500 ms gives 2; the
        // first update comes one second after scheduling.
        runningTimeTask = SharedScheduler.scheduleAtFixedRate(() -> {
            // startDate should be set on the start callback
            long runningTime = TimeUnit.SECONDS.convert(System.currentTimeMillis() - startDate.getTime(), TimeUnit.MILLISECONDS);
            chartScope.setVariable("runningTime", runningTime);
        }, 1, 1, TimeUnit.SECONDS);

        // When all work in the execution context is done, onChartWorkFinished runs; it is
        // registered only once because initExecutors is guarded by the null check on
        // runningTimeTask.
        executionContext.completionFuture().whenComplete((e, ex) -> onChartWorkFinished());
    }

    @Override
    public void onStopRequested(StateContext<ChartEvent> context) {
        // The completion event is set before the fan-out, so onChartWorkFinished runs the onStop
        // script and sends StopFinished when the work completes.
        completionEvent = ChartEvent.StopFinished;
        // The lock is held while all top-level elements get their event and is released in finally
        // even if one of them throws.
        executionContext.lock();

        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                container.getStateContext().handleEvent(ElementEvent.DeactivateRequested, executionContext);
            });
        } finally {
            executionContext.unlock();
        }

        logger.debug("Chart '{}'/{} stopped.", getChartPath(), getInstanceId());
    }

    @Override
    public void onCancelRequested(StateContext<ChartEvent> context) {
        // Selects the onCancel script and CancelFinished as the chart's final step once work
        // completes.
        completionEvent = ChartEvent.CancelFinished;
        executionContext.lock();

        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                // Each container gets CancelRequested first; the enclosing-step check below then
                // handles child charts the normal cancel does not reach.
                container.getStateContext().handleEvent(ElementEvent.CancelRequested, executionContext);
                if (container instanceof StepContainer stepContainer) {
                    if ("enclosing-step".equals(stepContainer.getDefinition().getFactoryId())) {
                        // Get the underlying EnclosingStep
                        EnclosingStep enclosed = (EnclosingStep) stepContainer.getStepElement();
                        if (enclosed.getEnclosedChartInstanceId().isPresent()) {
                            ChartInstance childChart = ChartManager.get().getChart(enclosed.getEnclosedChartInstanceId().get());
                            // Only a child chart that exists and is still InitPaused is cancelled
                            // through ChartManager; running children are left to the enclosing
                            // step's own cancel handling.
                            if (childChart != null && childChart.getChartState() == ChartStateEnum.InitPaused) {
                                // If the chart is an InitPaused backup chart, then the chart will not be easily
                                // cancelled via the normal state handling mechanism... so do it manually.
                                ChartManager.get().cancelChart(childChart.getInstanceId());
                            }
                        }
                    }
                }
            });
        } finally {
            executionContext.unlock();
        }
    }

    @Override
    public void onAbortRequested(StateContext<ChartEvent> context) {
        // Selects the onAbort script, run without recovery, and AbortFinished as the final event.
        completionEvent = ChartEvent.AbortFinished;

        // The instance id is shown only with debug logging on, the source is appended when known,
        // and the cause is the last argument so the logger records it with its stack trace.
        logger.warn("Chart '{}'{} aborted{}", getChartPath(),
            logger.isDebugEnabled() ? "/" + getInstanceId() : "",
            StringUtils.isBlank(abortSource) ? "." : " in '" + abortSource + "'", abortCause);

        // The abort event is passed to each top-level element under the execution-context lock,
        // like the other fan-outs.
        executionContext.lock();

        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                container.getStateContext().handleEvent(ElementEvent.AbortRequested, executionContext);
            });
        } finally {
            executionContext.unlock();
        }
    }

    @Override
    public void onPauseRequested(StateContext<ChartEvent> context) {
        // The elements are paused under the lock, and PauseFinished is sent only after the lock is
        // released.
        executionContext.lock();

        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                container.getStateContext().handleEvent(ElementEvent.PauseRequested, executionContext);
            });
        } finally {
            executionContext.unlock();
        }

        context.handleEvent(ChartEvent.PauseFinished, executionContext);
        logger.debug("Chart '{}'/{} paused.", getChartPath(), getInstanceId());
    }

    @Override
    public void onResumeRequested(StateContext<ChartEvent> context) {
        // Resumes each top-level element under the lock, then sends ResumeFinished once all of
        // them have been told.
        executionContext.lock();

        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                ((ElementContainer)element).getElementStatus().getElementState();
                container.getStateContext().handleEvent(ElementEvent.ResumeRequested, executionContext);
            });
        } finally {
            executionContext.unlock();
        }

        context.handleEvent(ChartEvent.ResumeFinished, executionContext);
        logger.debug("Chart '{}'/{} resumed.", getChartPath(), getInstanceId());
    }

    /**
     * updates running chart with messaged changes
     *
     * @param chartScopeMap - new chart scope
     */
    public void updateChartFromPeer(HashMap<Object, Object> chartScopeMap) {
        // The whole chart scope is replaced by the peer's map, and the active set is rebuilt from
        // the keys of its activeSteps entry.
        logger.trace("Chart scope update received from peer");
        this.chartScope.clear();
        this.chartScope.putAll(chartScopeMap);

        // update elements
        PyChartScope activeSteps = (PyChartScope)chartScope.get("activeSteps");

        // The map must contain activeSteps with UUID-string keys; the set is cleared and refilled
        // under its monitor, so readers never see a partly rebuilt list.
        synchronized (currentElementIds) {
            currentElementIds.clear();
            for (Object activeStep : activeSteps.keySet()) {
                currentElementIds.add(UUID.fromString((String) activeStep));
            }
        }
    }

    /**
     * Runs the chart script that matches the completion event.
     */
    protected void executionCompletionScript() {
        // Recovery stays on for onStop and onCancel, so their failures run onAbort; it is off for
        // onAbort, so a failing abort script is only logged and never calls itself again.
        String script = null;
        String funcName = null;
        boolean recover = true;

        switch (completionEvent) {
            case StopFinished:
                script = getChartDefinition().getOnStopScript();
                funcName = "onStop";
                break;
            case CancelFinished:
                script = getChartDefinition().getOnCancelScript();
                funcName = "onCancel";
                break;
            case AbortFinished:
                script = getChartDefinition().getOnAbortScript();
                funcName = "onAbort";
                recover = false;
                break;
            default:
                // Any other completion event logs a warning and runs no script.
                logger.warn("Chart '{}'/{} Unexpected completion event '{}'",
                        getChartPath(), getInstanceId(), completionEvent);
                return;
        }

        if (!TypeUtilities.isNullOrEmpty(script)) {
            logger.debug("Chart '{}'/{} Invoking script function '{}()'",
                    getChartPath(), getInstanceId(), funcName);
            invoke(script, funcName, recover);
        }
    }


    /**
     * initialized at start, invoked when all executor work is completed. either execution queue
     * workers finished because chart is complete, or cancelled
     */
    protected void onChartWorkFinished() {
        // Runs once, when all work in the execution context has completed, whether the chart
        // finished by itself or was stopped, cancelled or aborted.
        logger.debug("Chart work finished for '{}'/{}. Event to fire after scripts: {}",
                getChartPath(), getInstanceId(), completionEvent);

        // No completion event means the elements finished without a request, so a stop is
        // requested here; its handler sets StopFinished before the queued task below reads it.
        if (completionEvent == null) {
            stateContext.handleEvent(ChartEvent.StopRequested, executionContext);
        }

        // The queue runs these tasks in order: the completion script and final event first, then
        // cleanup and completing the future, queued once the final event is handled.
        getExecutionQueue().submit(() -> {
            // The completion script runs before the final event, so the chart reaches its end
            // state only after onStop, onCancel or onAbort returns.
            executionCompletionScript();
            stateContext.handleEvent(completionEvent, executionContext);

            // Cleanup and completing the future are queued as a second task from inside the first,
            // so waiters on completionFuture see the final state already set.
            getExecutionQueue().submit(() -> {
                cleanup();
                completionFuture.complete(this);
            }, "finalize");
        }, "update-final-state");
    }

    /** cleanup tasks after chart completes and completion script is done */
    protected void cleanup() {
        // Cancelling the debugger releases any thread still blocked at a breakpoint.
        debugController.cancel();
        if (runningTimeTask != null) {
            // Cancelling with false does not interrupt an update that is already running; clearing
            // the field lets a later start schedule a new task.
            runningTimeTask.cancel(false);
            runningTimeTask = null;
        }
    }

    /**
     * Most chart scripts get the chart scope as their only argument.
     */
    private void invoke(String script, String function, boolean attemptRecovery) {
        invoke(script, function, attemptRecovery, new PyObject[] {chartScope});
    }

    private void invoke(String script, String function, boolean attemptRecovery, PyObject[] pyArgs) {
        // The script context labels the work "SFC - <chart path>.<function>", sets the tag
        // reference location and the project, and try-with-resources pops it when the call ends.
        try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx ->
            ctx.description(String.format("SFC - %s.%s", getChartPath(), function))
            .tagReferenceLocation(SfcTagReferenceLocation.from(getContext(), null, function))
            .project(resourceId.getResourceCollectionName())
        )) {
            // The script is compiled, run as a module into a fresh locals map, and the named
            // function is looked up there; a non-callable result raises an exception that goes to
            // the catch below.
            PyCode code = PyCompiler.compile(getScriptManager(), script);
            PyObject functionObject = runCode(code).get(Py.newStringOrUnicode(function));

            if (!functionObject.isCallable()) {
                throw new Exception(String.format("function '%s' not defined.", function));
            }

            functionObject.__call__(pyArgs);
        } catch (Throwable cause) {
            // Any failure, including compile errors, is caught, so a script error never leaves
            // this method.
            logger.debug("Error executing '{}': {}. Attempt recovery? {}", function, cause.getMessage(),
                    attemptRecovery, cause);

            // Recovery only runs the onAbort script with the error in abortCause; it does not send
            // an abort event, so a failing onStart script leaves the chart starting.
            if (attemptRecovery) {
                // something went wrong, go to abort handling if we aren't already in abort
                String abortScript = getChartDefinition().getOnAbortScript();
                if (!TypeUtilities.isNullOrEmpty(abortScript)) {
                    chartScope.setVariable("abortCause", cause);
                    invoke(abortScript, "onAbort", false);
                }
            } else {
                logger.error("Error executing '{}': {}", function, cause.getMessage(), cause);
            }
        }
    }

    /**
     * The same map is used for globals and locals, so top-level function definitions in the script
     * are found in the returned map.
     */
    private PyStringMap runCode(PyCode code) throws Exception {
        ScriptManager scriptManager = getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();

        scriptManager.runCode(code, locals, locals);
        return locals;
    }

    @Override
    public ExecutionQueue getExecutionQueue() {
        return executionContext.getQueue();
    }

    @Override
    public PyChartScope getChartScope() {
        return chartScope;
    }

    /**
     * Returns a copy, so callers can iterate it while elements are still being added or read.
     */
    public List<ChartElement> getElements() {
        return Lists.newArrayList(elements.values());
    }

    @Override
    public ChartElement getElement(UUID elementId) {
        return elements.get(elementId);
    }

    @Override
    public GatewayContext getGatewayContext() {
        return context;
    }

    @Override
    public ScriptManager getScriptManager() {
        // Uses the project's script manager, found by the resource's collection name, when a
        // ProjectManager exists, and otherwise the gateway's own.
        ProjectManager projectManager = getGatewayContext().getProjectManager();

        return projectManager != null
                ? projectManager.getProjectScriptManager(resourceId.getResourceCollectionName())
                : getGatewayContext().getScriptManager();
    }

    public ChartContext getContext() {
        return this;
    }

    @Override
    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public ResourceId getResourceId() {
        return resourceId;
    }

    @Override
    public String getChartPath() {
        return chartPath;
    }

    public ChartDefinition getChartDefinition() {
        return chartDefinition;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public ChartStateEnum getChartState() {
        // While a thread is blocked at a debug breakpoint, Suspended is reported instead of the
        // state machine's real state.
        if (debugController != null && debugController.isSuspended()) {
            return ChartStateEnum.Suspended;
        }

        ChartState state = (ChartState) stateContext.getState();
        return state.enumValue();
    }

    @Nonnull
    public String getAbortMessage() {
        // For source "S1" and message "boom" this gives "Source: S1\nCaused by: boom"; a blank
        // message falls back to the inner cause's toString, or the cause's own; with no abort it
        // is an empty string.
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isNotBlank(abortSource)) {
            msg.append("Source: ").append(abortSource).append("\nCaused by: ");
        }

        if (abortCause != null) {
            String causeString = abortCause.getMessage();
            if (StringUtils.isBlank(causeString)) {
                Throwable detail = abortCause.getCause() != null ? abortCause.getCause() : abortCause;
                causeString = detail.toString();
            }

            msg.append(causeString);
        }
        return msg.toString();
    }

    public List<UUID> getCurrentElementIds() {
        // Copied under the set's monitor, so the caller gets a snapshot that later element changes
        // will not alter.
        List<UUID> returnList = new ArrayList<>();
        synchronized (currentElementIds) {
            returnList.addAll(currentElementIds);
        }
        return returnList;
    }
    public CompletableFuture<ChartInstance> completionFuture() {
        return completionFuture;
    }

    // debug handling

    @Override
    public boolean shouldDebug(UUID stepId) {
        // The no-op controller always answers false, so breakpoints only take effect when "debug"
        // was set at start.
        return debugController.shouldBreak(stepId);
    }

    @Override
    public void debug() {
        debugController.doBreak();
    }

    public void debugStep() {
        // Wakes a suspended step and makes the next eligible step break whether or not it has a
        // breakpoint.
        debugController.step();
    }

    public void debugResume() {
        // Wakes a suspended step; execution runs on until a step with a breakpoint.
        debugController.resume();
    }

    /**
     * factory method to create a ChartElement that matches given definition.
     * for use in chart builder and rebuild from persistent store
     *
     * @param definition     - definition of ChartElement
     * @param context        - context in which the element is created
     *
     * @return - fully formed ChartElement
     */
    public ChartElement buildElement(final ElementDefinition definition, ChartContext context) {
        // builder shares the same scope
        ScopeContext sc = new ScopeContext(context.getChartScope());

        // Captures the definition, so each container reports its own type and id to
        // fireElementEvent when its state changes.
        StateContext.Observer listener = (previous, current) ->
                fireElementEvent(definition.getElementType(), definition.getElementId(), (Enum<?>) previous, (Enum<?>) current);

        if (definition instanceof ParallelDefinition) {
            // Every element in each branch is built by recursion and added to elements, but not to
            // topLevelElements; this must happen before the block's state machine exists.
            ParallelElement parallelElement = new ParallelElement(context, (ParallelDefinition) definition, sc, logDetails);

            // recurse into every branch and create elements, needed before SM created
            Set<UUID> toRemove = new HashSet<>();
            for (ElementDefinition startDefinition : parallelElement.getDefinition().getStartElements()) {
                ElementDefinitions.walk(startDefinition).forEach(elementDefinition -> {
                    ChartElement element = buildElement(elementDefinition, context);
                    UUID elementId = elementDefinition.getElementId();
                    elements.put(elementId, element);

                    // When restoring, an active branch element is handed to the parallel block and
                    // later taken out of the active set, so the chart's start activates the block
                    // and not the branch element directly.
                    if (previousPersistedState.isPresent() && currentElementIds.contains(elementId)) {
                        parallelElement.addPersistedElement(elementId);
                        toRemove.add(elementId);
                    }
                });
            }

            // persisted branch elements are handed to the parallel element instead
            currentElementIds.removeAll(toRemove);

            // The parallel block is wrapped in a StepContainer like a step, so it is tracked as
            // active through the same Step/Parallel rule in fireElementEvent.
            StepContainer container = new StepContainer(context, parallelElement, sc);
            container.getStateContext().setListener(listener);
            return container;

        } else if (definition instanceof StepDefinition) {
            String factoryId = ((StepDefinition) definition).getFactoryId();
            // The factory is looked up by the step's factory id; if none is registered,
            // Optional.get throws and the build fails.
            StepElement stepElement = GatewayStepRegistry.get()
                    .getStepFactory(factoryId)
                    .get()
                    .create(context, sc, (StepDefinition) definition);

            // this will disregard the StartRequested, setting the state to only InitPaused.
            if (previousPersistedState.isPresent() && stepElement instanceof EnclosingStep) {
                // Only an enclosing step that was active in the saved state is marked, so it goes
                // to InitPaused instead of starting its enclosed chart again.
                if (currentElementIds.contains(stepElement.getDefinition().getElementId())) {
                    // Set that this is coming from a persisted EnclosingStep state...
                    ((EnclosingStep) stepElement).setStartingFromPersistedState(true);
                }
            }

            StepContainer container = new StepContainer(context, stepElement, sc);
            container.getStateContext().setListener(listener);
            return container;

        } else if (definition instanceof TransitionDefinition) {

            ExpressionTransition transitionElement = new ExpressionTransition(context, (TransitionDefinition) definition, sc);
            // Transitions get the listener through their constructor and are never added to the
            // active set.
            return new TransitionContainer(context, transitionElement, sc, listener);
        }
        // Any other definition type stops the build.
        throw new RuntimeException("unknown ElementDefinition: " + definition.getClass());
    }

    /**
     * Indicates whether the gateway is running in a redundant configuration and
     * is currently designated to be the active node
     *
     * @return true if redundancy is enabled and the current gateway is active
     */
    private boolean isRedundantActiveNode() {
        // Both must be true; with redundancy disabled this node never counts as the active one.
        return context.getRedundancyManager().isRedundancyEnabled() && context.getRedundancyManager().isActive();
    }

    /**
     * dispatches chart elements requests to the {@link ChartManager#getScopeLocators()} implementation
     */
    protected static class ScopeLocatorAggregator implements ScopeLocator {

        @Override
        public PyChartScope locate(ScopeContext scopeContext, String identifier) {
            // The scope context is asked first; then each registered locator is tried in order and
            // the first non-null scope wins, or null if none finds one.
            return (PyChartScope) scopeContext.locate(identifier)
                    .orElseGet(() -> (PyChartScope) ChartManager.get().getScopeLocators().stream()
                            .map(l -> l.locate(scopeContext, identifier))
                            .filter(s -> s != null)
                            .findFirst()
                            .orElse(null));
        }
    }

    /**
     * tracks internal ChartElement states to provide a method of detecting all active running elements (Activating, Active, etc)
     *
     */
    protected static class ElementStateTracker {
        /**
         * All three fields are guarded by this lock; update calls notifyAll so waitForStoppedState
         * sees each change at once.
         */
        final Object lock = new Object();
        Map<UUID, ElementStateEnum> curState = new HashMap<>();
        volatile int runningCount = 0;

        public void update(UUID element, ElementStateEnum state) {
            synchronized (lock) {
                // The count follows each element's latest state: A going to Activating gives 1,
                // Active subtracts and adds one and stays 1, and Inactive brings it to 0.
                ElementStateEnum prev = curState.put(element, state);
                if (prev != null && prev.isRunning()) {
                    runningCount--;
                }
                if (state.isRunning()) {
                    runningCount++;
                }
                lock.notifyAll();
            }
        }

        /**
         * Reads the count under the lock, so the value matches the last completed update.
         */
        public int getRunningCount() {
            synchronized (lock) {
                return runningCount;
            }
        }

        /**
         * blocks until no tracked element is running, or a timeout occurs
         *
         * @return - true if all states stopped, false if a timeout or interrupt occurs
         */
        public boolean waitForStoppedState(int time, TimeUnit units) {
            // The deadline is kept in nanoseconds and turned into whole milliseconds before each
            // wait, so waking early or spuriously only shortens the next wait.
            long now = System.nanoTime();
            long expiration = (now + units.toNanos(time));

            synchronized (lock) {
                long timeLeftMS = TimeUnit.NANOSECONDS.toMillis(expiration - System.nanoTime());

                // The loop stops once less than a millisecond is left, because Object.wait(0)
                // would wait with no limit; the final line then reports the count as it stands.
                while (timeLeftMS > 0) {
                    if (runningCount == 0) {
                        return true;
                    }

                    try {
                        lock.wait(timeLeftMS);
                    } catch (InterruptedException ie) {
                        // An interrupt gives up at once and reports false even if the count is
                        // zero.
                        return false;
                    }

                    timeLeftMS = TimeUnit.NANOSECONDS.toMillis(expiration - System.nanoTime());
                }
                return runningCount == 0;
            }
        }
    }

    /**
     * Implemented by DebugController, which really blocks, and by NonDebugController, where every
     * call does nothing.
     */
    protected interface IDebugController {

        /** continue, pause at next breakpoint */
        public void step();

        /** on pause, continue execution */
        public void resume();

        /** on cancel, don't pause, continue execution */
        public void cancel();

        /** true if debugger should pause at the given step */
        public boolean shouldBreak(UUID step);

        /** pause, waiting for the next step or resume command */
        public void doBreak();

        /**
         * True only while a thread is blocked inside doBreak; getChartState uses it to report
         * Suspended.
         */
        public boolean isSuspended();
    }

    @Override
    public String getRedundantRole() {
        return redundantRole;
    }

    protected class DebugController implements IDebugController {
        Logger debugLogger = LoggerFactory.getLogger(getClass());

        /**
         * Guards the wait and notify calls between the breaking thread and the step, resume and
         * cancel commands.
         */
        final Object lock = new Object();

        /**
         * Set by step and cleared at the start of every doBreak, so a single step command breaks
         * at exactly the next eligible step.
         */
        boolean wasStep = false;
        /**
         * Never reset once set, so after a cancel this controller never breaks again and doBreak
         * returns at once.
         */
        boolean canceled = false;

        boolean isSuspended = false;

        @Override
        public void step() {
            // Sets the single-step flag and wakes any thread waiting in doBreak.
            debugLogger.debug("[{}] Step command received.", getInstanceId());

            synchronized (this.lock) {
                wasStep = true;
                lock.notifyAll();
            }
        }

        @Override
        public void resume() {
            // Only wakes the waiting thread; wasStep was already cleared on entry to doBreak, so
            // execution continues to the next breakpoint.
            debugLogger.debug("[{}] Resume command received.", getInstanceId());

            synchronized (this.lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void cancel() {
            // Setting the flag before notifying means a woken or later caller sees the cancel and
            // does not block again.
            debugLogger.debug("[{}] Cancel command received.", getInstanceId());

            canceled = true;
            synchronized (this.lock) {
                lock.notifyAll();
            }
        }

        /**
         * Determine if chart execution should break at the given step/element ID:
         * the step must be eligible and either single-stepping or have a breakpoint.
         *
         * @param step the step/element id to query
         * @return true if chart execution should break
         */

        @Override
        public boolean shouldBreak(UUID step) {
            // A step breaks only if it is eligible and either single-stepping is on or it has a
            // true Breakpoint property.
            if (canceled) {
                return false;
            } else {
                synchronized (this.lock) {
                    if (isStepEligible(step) && (wasStep || isStepBreakpointed(step))) {
                        debugLogger.debug("[{}] Breakpoint blocking. Due to step? {}. Step id={}.", getInstanceId(), wasStep, step);
                        return true;
                    }

                    debugLogger.trace("[{}] Step does not have breakpoint: {}", getInstanceId(), step);
                    return false;
                }
            }
        }

        /**
         * process breakpoint, wait for resume or step
         */
        @Override
        public void doBreak() {
            // Blocks with no timeout until step, resume or cancel notifies the lock; an interrupt
            // also returns, and the finally block always clears the suspended flag.
            synchronized (this.lock) {
                wasStep = false;
                if (canceled) {
                    return;
                }
                try {
                    isSuspended = true;
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                } finally {
                    isSuspended = false;
                }
            }
        }

        @Override
        public boolean isSuspended() {
            return isSuspended;
        }

        /**
         * @param step - element ID, which should already exist in elements
         * @return true if the step has a breakpoint defined, false otherwise
         */
        protected boolean isStepBreakpointed(UUID step) {
            // The element must exist and hold a step definition; the Breakpoint property must be
            // present and convert to true.
            StepDefinition def = (StepDefinition) getElement(step).getDefinition();
            return (def.getProperties().contains(ChartStepProperties.Breakpoint) && Boolean.TRUE.equals(TypeUtilities.toBool(def.getProperties().get(ChartStepProperties.Breakpoint))));
        }


        /**
         * @param step - element ID, which should already exist in elements
         * @return true if the step has is eligible for breakpoint defined, false otherwise
         */
        protected boolean isStepEligible(UUID step) {
            // Begin and end steps, and any step named "virtual-" followed by its own id, cannot
            // break; both name checks ignore case.
            StepDefinition def = (StepDefinition) getElement(step).getDefinition();

            // Prohibit setting breakpoints on 'end-step' and 'begin-step'...
            return (!"end-step".equalsIgnoreCase(def.getFactoryId()) && !"begin-step".equalsIgnoreCase(def.getFactoryId()) &&
                    !TypeUtilities.equalsIgnoreCase(String.format("virtual-%s", step), def.getProperties().get(ChartStepProperties.Name)));
        }


    }

    /**
     * Used when debugging is off: it never suspends and never breaks, and every command does
     * nothing.
     */
    protected static class NonDebugController implements IDebugController {

        @Override
        public boolean isSuspended() {
            return false;
        }

        @Override
        public void step() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean shouldBreak(UUID step) {
            return false;
        }

        @Override
        public void doBreak() {
        }
    }
}
