/*
 * Runs one instance of a sequential function chart on the gateway. The constructor builds a
 * container for every element reachable from the begin element, and a chart-level state machine
 * drives those containers through start, pause, resume, stop, cancel and abort. Each element
 * container reports its state changes back through fireElementEvent, which keeps the set of
 * current step and parallel ids and a running-element count. On the active node of a redundant
 * pair with sync enabled, those changes are also posted to the peer, which mirrors them through
 * updateChartFromPeer and updateRedundantPeerState and takes over through redundantActivate. When
 * the execution context finishes its work, onChartWorkFinished queues the completion script, then
 * the final state event, then cleanup and completion of the future, in that order.
 */
package com.garvozo.sfc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ExecutionQueue;
import com.garvozo.sfc.api.PyChartScope;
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
import com.garvozo.sfc.web.RedundantChartScope;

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
 * Acts both as the ChartContext handed to every element it builds and as the handler whose
 * on...Requested methods the chart StateContext calls back into.
 */
public class ChartInstance implements ChartContext, ChartEventHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared by the chart state machine and every element state machine. Its completion future is
     * hooked in initExecutors, so when all queued chart work is done onChartWorkFinished runs.
     */
    private final ExecutionContext executionContext;
    /**
     * Starts in ChartStopped, and its listener, set at the end of the constructor, forwards every
     * chart state change to fireChartEvent.
     */
    private final StateContext<ChartEvent> stateContext;
    private final GatewayContext context;
    /**
     * Python scope shared by the chart and, through ScopeContext, by every element. It holds
     * instanceId, chartPath, activeSteps, startTime, runningTime and, after an abort, abortCause.
     */
    private final PyChartScope chartScope;

    /**
     * Null for a top-level chart. When set, isRunning also requires the parent to be running.
     */
    private final ChartContext parentContext;
    private final ProjectResourceId resourceId;
    private final String chartPath;
    private final ChartDefinition chartDefinition;
    private final UUID instanceId;
    private final String startedBy;

    /**
     * Set on each start request, or on inactive or paused initialisation if still null. The
     * runningTime ticker measures from it.
     */
    private volatile Date startDate;
    /**
     * Non-null once initExecutors has run. Callers check it for null before calling initExecutors,
     * and cleanup resets it to null.
     */
    private volatile ScheduledFuture<?> runningTimeTask;
    /**
     * Terminal event chosen by the stop, cancel or abort handler, or by updateRedundantPeerState.
     * It stays null until one of them runs. onChartWorkFinished requests a stop while it is still
     * null, and executionCompletionScript chooses the closing script from it.
     */
    private volatile ChartEvent completionEvent = null;
    /**
     * Set by abort. When the thrown cause is a ChartExecutionException, this holds that
     * exception's inner cause, and abortSource holds its source.
     */
    private volatile Throwable abortCause;
    private volatile String abortSource;
    /**
     * Completed with this instance only in the finalize task, after cleanup has run.
     */
    private final CompletableFuture<ChartInstance> completionFuture = new CompletableFuture<>();

    /**
     * Optional; when set it is told about every chart and element state change, inline on the
     * thread making the transition.
     */
    private ChartObserver parentObserver = null;

    /**
     * Holds every built element, including those inside parallel branches, keyed by element id.
     * topLevelElements holds only those walked from the begin element, so chart-wide stop, cancel,
     * abort, pause and resume requests fan out to those alone.
     */
    private final Map<UUID, ChartElement> elements = Maps.newConcurrentMap();
    private final Map<UUID, ChartElement> topLevelElements = Maps.newConcurrentMap();
    /**
     * Counts the elements currently in a running state. It is updated from fireElementEvent for
     * every element type.
     */
    private final ElementStateTracker elementStateTracker = new ElementStateTracker();
    /**
     * Before start, it holds the ids to activate. Afterwards, fireElementEvent keeps it equal to
     * the steps and parallels that are activating or active. Iteration and multi-step updates
     * synchronize on the set itself, because the synchronizedSet wrapper only guards single calls.
     */
    private final Set<UUID> currentElementIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Present when the chart is rebuilt from a persisted snapshot. It decides whether the start
     * script is skipped and whether parallel branch elements and enclosing steps are reconstituted
     * in buildElement.
     */
    private final Optional<ChartStateEnum> previousPersistedState;
    /**
     * True after a restore from a non-Stopped persisted state, or after redundantActivate.
     * onStartRequested then skips the onStart script.
     */
    private volatile boolean suppressStartScript = false;
    /**
     * Set once sendChartToPeer has posted the full chart, so onStartRequested does not post it a
     * second time.
     */
    private volatile boolean dispatchedToPeer = false;

    /**
     * Starts as a no-op controller. start() replaces it according to the chart scope's debug
     * variable.
     */
    private IDebugController debugController = new NonDebugController();
    private MDCUtils.MDCDetails logDetails;

    //Chart state last reported by the redundant peer.
    private volatile ChartStateEnum redundantPeerState;

    // =============================== initialization ===============================

    public ChartInstance(GatewayContext context,
                         String chartPath,
                         ChartDefinition chartDefinition,
                         ProjectResourceId resourceId,
                         String startedBy) {
        // Builds a fresh top-level chart with a random instance id and a new scope. It starts at
        // the begin element and has no persisted state.
        this(
            context,
            chartPath,
            chartDefinition,
            Optional.empty(),
            Optional.empty(),
            UUID.randomUUID(),
            resourceId,
            startedBy,
            Optional.empty());
    }

    /**
     * Same as the main constructor with no parent context, that is, a top-level chart.
     */
    public ChartInstance(GatewayContext context,
                         String chartPath,
                         ChartDefinition chartDefinition,
                         Optional<PyChartScope> chartScope,
                         Optional<List<UUID>> startElementIds,
                         UUID instanceId,
                         ProjectResourceId resourceId,
                         String startedBy,
                         Optional<ChartStateEnum> previousPersistedState) {
        // Passes null as the parent context.
        this(context, null, chartPath, chartDefinition, chartScope, startElementIds, instanceId, resourceId, startedBy, previousPersistedState);
    }

    public ChartInstance(GatewayContext context,
                         ChartContext parentContext,
                         String chartPath,
                         ChartDefinition chartDefinition,
                         Optional<PyChartScope> chartScope,
                         Optional<List<UUID>> startElementIds,
                         UUID instanceId,
                         ProjectResourceId resourceId,
                         String startedBy,
                         Optional<ChartStateEnum> previousPersistedState) {
        this.context = context;
        this.chartPath = chartPath;
        this.chartDefinition = chartDefinition;
        this.instanceId = instanceId;
        this.resourceId = resourceId;
        this.startedBy = startedBy;
        this.parentContext = parentContext;

        // Created before any element is built, because buildElement hands logDetails to each
        // ParallelElement.
        logDetails = MDCUtils.createDetails("sfc-chart-name", chartPath, "sfc-chart-id", instanceId.toString());

        // Store the incoming scope here for re-use when we're building the element instances.
        if (chartScope.isPresent()) {
            // The incoming scope object itself is kept, so a restored chart keeps its variables
            // and every element's ScopeContext wraps this same object.
            this.chartScope = chartScope.get();
        } else {
            this.chartScope = new PyChartScope();
        }

        // Overwritten on every construction, even when a restored scope already held these values.
        this.chartScope.setVariable("instanceId", instanceId.toString());
        this.chartScope.setVariable("chartPath", chartPath);

        // An existing activeSteps map is kept, for example from a restored scope, because
        // redundantActivate reads each step's scope back out of it.
        if (!this.chartScope.containsKey("activeSteps")) {
            this.chartScope.setVariable("activeSteps", new PyChartScope());
        }

        this.previousPersistedState = previousPersistedState;
        // For example, a persisted state of Running or Paused suppresses onStart. A persisted
        // Stopped state, or none, lets onStart run.
        if (previousPersistedState.isPresent() && previousPersistedState.get() != ChartStateEnum.Stopped) {
            suppressStartScript = true;
        }

        // An empty id list is treated the same as an absent one, and the chart starts at the begin
        // element.
        if (startElementIds.isPresent() && !startElementIds.get().isEmpty()) {
            currentElementIds.addAll(startElementIds.get());
        } else {
            currentElementIds.add(chartDefinition.getBeginElement().getElementId());
        }

        // Elements are built only after currentElementIds is filled, because buildElement checks
        // that set to mark persisted parallel branch elements and enclosing steps.
        for (ElementDefinition definition : ElementDefinitions.walk(chartDefinition.getBeginElement())) {
            ChartElement element = buildElement(definition, this);
            elements.put(definition.getElementId(), element);
            topLevelElements.put(definition.getElementId(), element);
            // Logging only. For each step-type container it prints the step, and for a parallel it
            // prints every step inside each branch instead.
            if (logger.isDebugEnabled()) {
                if (element instanceof StepContainer) {
                    StepContainer container = (StepContainer) element;
                    if (container.getDefinition().getElementType() == ElementDefinition.ElementType.Parallel) {
                        logger.debug("Parallel Block = [{}]", container.getDefinition().getElementId());
                        List<ElementDefinition> startElements = ((ParallelDefinition) container.getDefinition()).getStartElements();
                        for (ElementDefinition branchStart : startElements) {
                            for (ElementDefinition def : ElementDefinitions.walk(branchStart)) {
                                if (def instanceof StepDefinition) {
                                    // Branch steps are prefixed with "Branch " so they stand apart
                                    // from top-level steps.
                                    printStep((StepDefinition) def, "Branch ");
                                }
                            }
                        }
                    } else {
                        printStep(container.getDefinition(), "");
                    }
                }
            }
        }

        // Every element container is built with this instance as its context before these two are
        // created.
        executionContext = new ExecutionContext(ChartContext.SharedExecutor, logDetails, "chart");
        stateContext = new StateContext<>(this, new ChartStopped(), "chart:" + instanceId.toString());
        // Without this listener, observers and the redundant peer would never learn of chart state
        // changes.
        stateContext.setListener(this::fireChartEvent);
    }

    /**
     * Falls back to the step's factory id when it has no Name property.
     */
    private void printStep(StepDefinition def, String preamble) {
        String name = (String) def.getProperties().get(ChartStepProperties.Name);
        if (name == null) {
            name = def.getFactoryId();
        }
        logger.debug("{}Step '{}' = [{}]", preamble, name, def.getElementId());
    }

    @Override
    public MDCUtils.MDCDetails getLogDetails() {
        return logDetails;
    }

    public void setParentObserver(ChartObserver parentObserver) {
        this.parentObserver = parentObserver;
    }

    /**
     * Returns a new aggregator on each call. The aggregator holds no state of its own.
     */
    @Override
    public ScopeLocator getScopeLocator() {
        return new ScopeLocatorAggregator();
    }

    /**
     * Receives the previous and new ChartStateEnum values from the chart state machine's listener.
     */
    protected void fireChartEvent(Enum<?> previous, Enum<?> current) {
        if (parentObserver != null) {
            // Notified inline, on the thread that is running the state transition.
            parentObserver.onChartStateChange(getInstanceId(), (ChartStateEnum) previous, (ChartStateEnum) current);
        }

        // Only the new state is posted, and only on the active node of a redundant pair when the
        // chart definition asks for sync.
        if (isRedundantActiveNode() && chartDefinition.isRedundantSync()) {
            logger.debug("Synchronizing chart state '{}' to inactive redundant node", current);
            RedundantChartStateChange stateChange = new RedundantChartStateChange(instanceId, (ChartStateEnum) current);
            context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(SfcRuntimeStateProvider.ID, stateChange);
        }

    }

    /**
     * Called by the listener that buildElement attaches to each element container, with the
     * element's type and id bound into it.
     */
    protected void fireElementEvent(ElementDefinition.ElementType elementType, UUID elementId, Enum<?> previous, Enum<?> current) {
        // Every element type is tracked here, transitions included, so the running count covers
        // the whole chart.
        elementStateTracker.update(elementId, (ElementStateEnum) current);

        if (parentObserver != null) {
            parentObserver.onElementStateChange(instanceId, elementId, (ElementStateEnum) previous, (ElementStateEnum) current);
        }

        // Only steps and parallels enter the current set. For example, a step going
        // Inactive→Activating is added and Deactivating→Inactive removes it. Other moves such as
        // Active→Paused leave the set unchanged.
        if (ElementDefinition.ElementType.Step == elementType || ElementDefinition.ElementType.Parallel == elementType) {
            if (ElementStateEnum.Inactive == previous && ElementStateEnum.Activating == current) {
                synchronized (currentElementIds) {
                    currentElementIds.add(elementId);
                }
            } else if (ElementStateEnum.Deactivating == previous && ElementStateEnum.Inactive == current) {
                synchronized (currentElementIds) {
                    currentElementIds.remove(elementId);
                }
            }
        }

        // The same two edge transitions that change the current set also trigger a scope post to
        // the peer.
        if (isRedundantActiveNode()
            && chartDefinition.isRedundantSync()
            && ((previous == ElementStateEnum.Inactive && current == ElementStateEnum.Activating) ||
            (previous == ElementStateEnum.Deactivating && current == ElementStateEnum.Inactive)
        )) {

            ChartElement element = getElement(elementId);
            // Transitions are filtered out again here, so a transition firing never triggers a
            // scope post.
            if (ElementDefinition.ElementType.Step == element.getDefinition().getElementType() || ElementDefinition.ElementType.Parallel == element.getDefinition().getElementType()) {
                logger.debug("Synchronizing element state '{}' and chart variables for step [{}] to inactive redundant node", current, elementId);

                // The whole serializable scope goes to the peer, including activeSteps. The peer
                // rebuilds its current element set from that map's keys in updateChartFromPeer.
                RedundantChartScope scopeChange = new RedundantChartScope(instanceId, getChartScope().getSerializableMap());
                context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(SfcRuntimeStateProvider.ID, scopeChange);
            }
        }

    }

    /**
     * Returns one status per built element, parallel branch elements included. Each element built
     * by buildElement is an ElementContainer, which this cast relies on.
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
     * Copies each key of variableMap into the step's own scope, overwriting same-named entries. An
     * unknown id gives a null element, which fails the instanceof check and is logged as not a
     * step element.
     */
    public void setStepVariables(UUID stepId, PyObject variableMap) {
        ChartElement elem = getElement(stepId);
        if (elem instanceof StepContainer) {
            StepContainer se = (StepContainer) elem;
            ElementStateEnum stepState = (ElementStateEnum) se.getStateContext().getState().enumValue();
            // Writes are allowed only while the step is Activating, Active, Pausing or Paused. Any
            // other state is only logged.
            if (stepState == ElementStateEnum.Active || stepState == ElementStateEnum.Activating || stepState == ElementStateEnum.Paused || stepState == ElementStateEnum.Pausing) {
                PyChartScope scope = se.getScopeContext().getStepScope();
                for (PyObject key : variableMap.asIterable()) {
                    scope.__setitem__(key, variableMap.__finditem__(key));
                }
            } else {
                logger.warn("Attempted to set variables on element id '{}' which is not currently active.", stepId);
            }
        } else {

            logger.warn("Attempted to set variables on element id '{}' which is not a step element.", stepId);
        }
    }

    /**
     * Counts Starting, Running and Resuming as running, and asks each parent in turn. For example,
     * a Running child under a Paused parent returns false.
     */
    @Override
    public boolean isRunning() {
        ChartStateEnum state = ((ChartState) stateContext.getState()).enumValue();
        boolean running = state == ChartStateEnum.Resuming || state == ChartStateEnum.Starting || state == ChartStateEnum.Running;

        return running && (parentContext == null || parentContext.isRunning());
    }

    /**
     * Reads the debug flag on every start, so a restart can switch debugging on or off.
     */
    public void start() {
        // A null conversion result becomes an empty Optional and counts as false.
        Optional<Object> debug = Optional.ofNullable(TypeUtilities.toBool(chartScope.getOrDefault("debug", Boolean.FALSE)));

        if (Boolean.TRUE.equals(debug.orElse(Boolean.FALSE))) {
            debugController = new DebugController();
        } else {
            debugController = new NonDebugController();
        }
        // The observer hears about the start before any state change is made.
        if (parentObserver != null) parentObserver.onBeforeChartStart(this);
        stateContext.handleEvent(ChartEvent.StartRequested, executionContext);
    }

    /**
     * Releases any thread blocked in doBreak after the cancel request has been handed to the state
     * machine.
     */
    public void cancel() {
        stateContext.handleEvent(ChartEvent.CancelRequested, executionContext);
        debugController.cancel();
    }

    /**
     * Used on the inactive redundant node to mirror a chart running on the peer. It records the
     * peer's state, which redundantActivate later maps to a start, pause, cancel or abort.
     */
    public void initRedundantInactive(ChartStateEnum peerChartState) {
        logger.debug("Chart is being initialized in RedundantInactive state, peer chart state is {}", peerChartState);

        if (startDate == null) {
            startDate = new Date();
        }
        // Sets up the running-time ticker and completion hook if no earlier start or
        // initialisation has done so.
        if (runningTimeTask == null) {
            initExecutors();
        }
        this.redundantPeerState = peerChartState;
        stateContext.handleEvent(ChartEvent.RedundantInactivating, executionContext);
    }

    /**
     * Delegates to onInitPauseRequested, passing this chart's own state context.
     */
    public void initPaused() {
        onInitPauseRequested(stateContext);
    }

    @Override
    public void onInitPauseRequested(StateContext<ChartEvent> context) {
        logger.debug("Chart is being initialized in InitPaused state");
        // Same guarded setup as initRedundantInactive, followed by the InitPaused event instead of
        // RedundantInactivating.
        if (startDate == null) {
            startDate = new Date();
        }
        if (runningTimeTask == null) {
            initExecutors();
        }

        stateContext.handleEvent(ChartEvent.InitPaused, executionContext);
    }

    /**
     * Called on the inactive node whenever the peer's chart state changes. redundantActivate reads
     * the stored value.
     */
    public void updateRedundantPeerState(ChartStateEnum peerChartState) {
        logger.debug("Peer chart state change received, new state = {}", peerChartState);
        this.redundantPeerState = peerChartState;
        if (peerChartState.isTerminal()) {
            //The peer chart has terminated, so this instance is finished as well.
            completionEvent = ChartEvent.StopFinished;
            // Whatever terminal state the peer reached, this mirror finishes with StopFinished, so
            // the onStop script runs if one is defined.
            onChartWorkFinished();
        }
    }

    /**
     * Takes over a mirrored chart when this node becomes active. It needs redundantPeerState to
     * have been set by initRedundantInactive or updateRedundantPeerState first. Enclosed child
     * charts are activated recursively with isRootChart false, so only the root chart sends a
     * state event.
     */
    public void redundantActivate(boolean isRootChart) {
        if (this.redundantPeerState == null) return; //No chart state from peer, so return without activating


        logger.debug("Local redundant node becoming active, activating chart with chart state = {}", redundantPeerState);

        // Collects the ids of enclosed child charts that were found, for the later pause or cancel
        // steps.
        Set<UUID> enclosingChildCharts = new HashSet<>();

        // Held across the iteration and the removeAll so fireElementEvent cannot change the set in
        // between.
        synchronized (currentElementIds) {
            // activeSteps is keyed by element id strings, each mapping to that step's scope as
            // last synced from the peer.
            PyChartScope activeSteps = (PyChartScope) chartScope.get("activeSteps");
            Set<UUID> toRemove = new HashSet<>();
            for (UUID currentElementId : currentElementIds) {
                ChartElement element = getElement(currentElementId);
                if (element instanceof StepContainer) {
                    StepContainer stepContainer = (StepContainer) element;
                    PyChartScope stepScope = (PyChartScope) activeSteps.get(currentElementId.toString());
                    stepContainer.getScopeContext().setStepScope(stepScope);

                    // Branch steps that are current are handed to the parallel element as
                    // persisted, and are dropped from the chart's own set. The parallel, not the
                    // chart, then restarts them.
                    if (stepContainer.getDefinition().getElementType() == ElementDefinition.ElementType.Parallel) {
                        List<ElementDefinition> startElementDefs = ((ParallelDefinition) stepContainer.getDefinition()).getStartElements();
                        for (ElementDefinition branchStart : startElementDefs) {
                            for (ElementDefinition def : ElementDefinitions.walk(branchStart)) {
                                if (def instanceof StepDefinition && currentElementIds.contains(def.getElementId())) {
                                    toRemove.add(def.getElementId());
                                    ParallelElement internalElement = (ParallelElement) stepContainer.getStepElement();
                                    internalElement.addPersistedElement(def.getElementId());
                                }
                            }
                        }
                    } else if ("enclosing-step".equals(stepContainer.getDefinition().getFactoryId())) {
                        EnclosingStep enclosed = (EnclosingStep) stepContainer.getStepElement();
                        enclosed.setStartingFromPersistedState(true);
                        if (enclosed.getEnclosedChartInstanceId().isPresent()) {
                            UUID childId = enclosed.getEnclosedChartInstanceId().get();
                            ChartInstance childChart = ChartManager.get().getChart(childId);
                            if (childChart != null) {
                                childChart.redundantActivate(false);
                                enclosingChildCharts.add(childId);
                            }
                        }
                    }
                }
            }
            // Removal waits until after the loop so the set is not changed while it is being
            // iterated.
            currentElementIds.removeAll(toRemove);
        }
        // After a failover the onStart script is never run again.
        suppressStartScript = true;
        // Now that this node is active, the full chart is posted to the new peer, if sync applies.
        sendChartToPeer(); //send the chart to the redundant peer
        //Invoke the onRedundantFailover script if there is one defined
        PyChartScope restartAction = new PyChartScope();
        restartAction.put("cancel", false); //If true on exit, the chart will be immediately canceled.
        restartAction.put("goto", ""); //If non-blank on exit, this is the element to start at.
        String failoverScript = getChartDefinition().getOnRedundantFailoverScript();
        if (!TypeUtilities.isNullOrEmpty(failoverScript)) {
            PyChartScope activeSteps = (PyChartScope) chartScope.get("activeSteps");
            // The script receives the chart scope, the activeSteps map and restartAction, in that
            // order.
            invoke(failoverScript, "onRedundantFailover", true, new PyObject[]{chartScope, activeSteps, restartAction});
        }
        Boolean doChartCancel = (Boolean) restartAction.get("cancel");
        String chartGoto = (String) restartAction.get("goto");
        // The cancel path cancels this chart and its enclosed children, then returns before any
        // peer-state activation.
        if (doChartCancel) {
            logger.debug("Chart is being cancelled due to resetAction.cancel being set to True by onRedundantFailover script");
            stateContext.handleEvent(ChartEvent.CancelRequested, executionContext);
            cancelEnclosingCharts(enclosingChildCharts);
            return;
        } else if (StringUtils.isBlank(chartGoto)) {
            //Nothing to do.
        } else {
            // Only top-level Step elements are searched, by their Name property. Parallels and
            // branch steps are never matched, and the first name match wins.
            UUID targetElement = null;
            for (ChartElement topElement : topLevelElements.values()) {
                if (ElementDefinition.ElementType.Step != topElement.getDefinition().getElementType()) {
                    continue;
                }
                StepContainer container = (StepContainer) topElement;
                String stepName = (String) container.getDefinition().getProperties().get(ChartStepProperties.Name);
                if (chartGoto.equals(stepName)) {
                    targetElement = container.getDefinition().getElementId();
                    break;
                }

            }
            if (targetElement == null) {
                logger.error("Element {} was specified in onRedundantFailover script, but the element was not found in this chart! Chart is aborting.", chartGoto);
                abort(new Exception(String.format("Element %s was specified in onRedundantFailover script, but the element was not found in this chart", chartGoto)));
            } else {
                // The current set is replaced by the one target step, so the chart resumes there
                // instead of at its previous steps.
                synchronized (currentElementIds) {

                    logger.debug("Chart start step changed to {} due to resetAction.goto being set by onRedundantFailover script", chartGoto);
                    currentElementIds.clear();
                    currentElementIds.add(targetElement);
                }
                // Step scopes from before the failover are discarded, and enclosed children are
                // canceled because their steps will not be resumed.
                chartScope.setVariable("activeSteps", new PyChartScope());
                cancelEnclosingCharts(enclosingChildCharts);
            }
        }

        //Activate based on the peer's chart state
        if (isRootChart) {
            // Maps the peer's last state to one event. For example, a peer that was Paused makes
            // this chart pause, then pauses each enclosed child.
            switch (redundantPeerState) {
                case Starting:
                case Running:
                    stateContext.handleEvent(ChartEvent.StartRequested, executionContext);
                    break;
                case Pausing:
                case Paused:
                case InitPaused:
                    stateContext.handleEvent(ChartEvent.PauseRequested, executionContext);
                    // Children are paused one by one after the root, because child charts are
                    // never sent a state event in redundantActivate.
                    for (UUID child : enclosingChildCharts) {
                        ChartInstance childChart = ChartManager.get().getChart(child);
                        // getChart may return null if a child has already finished; such a child
                        // is skipped.
                        if (childChart != null) {
                            childChart.pause();
                        }
                    }
                    break;

                case Canceling:
                case Canceled:
                    stateContext.handleEvent(ChartEvent.CancelRequested, executionContext);
                    break;

                case Aborting:
                case Aborted:
                    stateContext.handleEvent(ChartEvent.AbortRequested, executionContext);
                    break;

                // Any other peer state, such as Resuming, starts the chart.
                default:
                    logger.debug(String.format("Unexpected peer state '%s' encountered, chart will be started", redundantPeerState));
                    stateContext.handleEvent(ChartEvent.StartRequested, executionContext);
                    break;
            }
        } else {
            // A non-root chart sends no event of its own. It only passes a pause on to its
            // children when the peer was Pausing or Paused, and InitPaused is not included here.
            if (ChartStateEnum.Pausing == redundantPeerState || ChartStateEnum.Paused == redundantPeerState) {
                for (UUID child : enclosingChildCharts) {
                    ChartInstance childChart = ChartManager.get().getChart(child);
                    if (childChart != null) {
                        childChart.pause();
                    }
                }
            }
        }

    }


    /**
     * Posts a snapshot of the whole chart with its current state. It sends nothing unless this
     * node is active and the chart requests sync.
     */
    private void sendChartToPeer() {
        //If redundancy is enabled and this is the active node running this chart instance AND the chart specifies that it
        //should be sync'd to the redundant peer, then serialize it and send it to the peer.
        if (isRedundantActiveNode() && chartDefinition.isRedundantSync()) {
            RedundantChart rChart = new RedundantChart(PersistedChart.fromChart(this), getChartState());
            logger.debug("Sending 1 chart to redundant peer, instance id={}", instanceId);

            context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(SfcRuntimeStateProvider.ID, rChart);
            dispatchedToPeer = true;
        }
    }

    /**
     * Cancels each child by id through ChartManager.
     */
    private void cancelEnclosingCharts(Set<UUID> childCharts) {
        for (UUID child : childCharts) {
            ChartManager.get().cancelChart(child);
        }
    }


    @Override
    public void pause() {
        stateContext.handleEvent(ChartEvent.PauseRequested, executionContext);
    }

    public void resume() {
        stateContext.handleEvent(ChartEvent.ResumeRequested, executionContext);
    }

    /**
     * Releases the debugger first, so a thread blocked at a breakpoint is not left waiting.
     * Example: a ChartExecutionException with source S wrapping an IOException leaves abortSource
     * S and abortCause the IOException.
     */
    @Override
    public void abort(Throwable cause) {
        debugController.cancel();

        abortCause = cause;
        if (abortCause instanceof ChartExecutionException) {
            abortSource = ((ChartExecutionException) abortCause).getSource();
            abortCause = abortCause.getCause();
        }
        // Stored in scope before the abort is handled, so an onAbort script can read it.
        chartScope.setVariable("abortCause", abortCause);
        stateContext.handleEvent(ChartEvent.AbortRequested, executionContext);
    }

    // =============================== Internal FSM state change methods ===============================

    @Override
    public void onStartRequested(StateContext<ChartEvent> stateContext) {
        // Runs on each start request, including after a failover, so runningTime counts from this
        // start, not from the original one.
        startDate = new Date();
        chartScope.setVariable("startTime", startDate);
        chartScope.setVariable("runningTime", 0L);

        //Don't execute the start script if this chart was previously started
        if (suppressStartScript) {
            logger.info("Chart has been previously started, the start script will not be run.");
        } else {
            // The start script runs before the executors are set up and before any element is
            // activated, so scope changes it makes are seen by the first elements.
            String startScript = getChartDefinition().getOnStartScript();
            if (!TypeUtilities.isNullOrEmpty(startScript)) {
                invoke(startScript, "onStart", true);
            }
        }

        if (runningTimeTask == null) {
            initExecutors();
        }

        // Each current id gets ActivateRequested. An id with no built element aborts the chart,
        // but the remaining ids are still asked to activate.
        currentElementIds.forEach(elementId -> {
            ElementContainer container = (ElementContainer) elements.get(elementId);
            if (container == null) {
                abort(new Exception(String.format("Element with id '%s' not found in compiled chart", elementId)));
            } else {
                container.getStateContext().handleEvent(ElementEvent.ActivateRequested, executionContext);
            }
        });

        // StartFinished is sent once every activation request has been handed to its element state
        // machine.
        stateContext.handleEvent(ChartEvent.StartFinished, executionContext);

        logger.debug("Chart '{}'/{} started.", getChartPath(), getInstanceId());

        // Skipped when redundantActivate already posted the chart.
        if (!dispatchedToPeer) {
            sendChartToPeer();
        }
    }

    /**
     * The ticker first fires after one second and then every second. It stores whole elapsed
     * seconds, truncated; for example, 2500 ms since start stores 2.
     */
    private void initExecutors() {
        runningTimeTask = SharedScheduler.scheduleAtFixedRate(() -> {
            long runningTime = TimeUnit.SECONDS.convert(System.currentTimeMillis() - startDate.getTime(), TimeUnit.MILLISECONDS);
            chartScope.setVariable("runningTime", runningTime);
        }, 1, 1, TimeUnit.SECONDS);

        // Attaches the finish hook. cleanup resets runningTimeTask to null, and the callers above
        // only reach this method when it is null.
        executionContext.completionFuture().whenComplete((e, ex) -> onChartWorkFinished());
    }

    /**
     * Marks the stop as the terminal event, then asks every top-level element to deactivate.
     */
    @Override
    public void onStopRequested(StateContext<ChartEvent> context) {
        completionEvent = ChartEvent.StopFinished;
        // The lock is held for the whole fan-out and released in finally, so an exception from one
        // element's handler does not leave it held.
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

    /**
     * Marks the cancel as the terminal event and sends CancelRequested to every top-level element
     * under the execution lock.
     */
    @Override
    public void onCancelRequested(StateContext<ChartEvent> context) {
        completionEvent = ChartEvent.CancelFinished;
        executionContext.lock();
        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                container.getStateContext().handleEvent(ElementEvent.CancelRequested, executionContext);

                if (container instanceof StepContainer) {
                    StepContainer stepContainer = (StepContainer) container;
                    // Only an enclosed child chart still in InitPaused is canceled here, through
                    // ChartManager. Children in other states are not touched by this method.
                    if ("enclosing-step".equals(stepContainer.getDefinition().getFactoryId())) {
                        EnclosingStep enclosed = (EnclosingStep) stepContainer.getStepElement();
                        if (enclosed.getEnclosedChartInstanceId().isPresent()) {
                            ChartInstance childChart = ChartManager.get().getChart(enclosed.getEnclosedChartInstanceId().get());
                            if (childChart != null && childChart.getChartState() == ChartStateEnum.InitPaused) {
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

    /**
     * Marks the abort as the terminal event, logs it, then sends AbortRequested to every top-level
     * element.
     */
    @Override
    public void onAbortRequested(StateContext<ChartEvent> context) {
        completionEvent = ChartEvent.AbortFinished;
        // The instance id appears only at debug level. With a blank abortSource the message ends
        // in "aborted.", and otherwise it names the source. The cause is logged with its stack
        // trace.
        logger.warn("Chart '{}'{} aborted{}",
            getChartPath(),
            logger.isDebugEnabled() ? "/" + getInstanceId().toString() : "",
            StringUtils.isBlank(abortSource) ? "." : " in '" + abortSource + "'",
            abortCause);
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

    /**
     * Sends PauseRequested to each top-level element, then reports PauseFinished at once, without
     * waiting for the elements to finish pausing.
     */
    @Override
    public void onPauseRequested(StateContext<ChartEvent> context) {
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

    /**
     * Mirrors onResumeRequested's pause counterpart: it sends ResumeRequested to each top-level
     * element, then ResumeFinished at once.
     */
    @Override
    public void onResumeRequested(StateContext<ChartEvent> context) {
        executionContext.lock();
        try {
            topLevelElements.values().forEach(element -> {
                ElementContainer container = (ElementContainer) element;
                // Every top-level element gets ResumeRequested whatever its state.
                container.getStateContext().handleEvent(ElementEvent.ResumeRequested, executionContext);
            });
        } finally {
            executionContext.unlock();
        }

        context.handleEvent(ChartEvent.ResumeFinished, executionContext);
        logger.debug("Chart '{}'/{} resumed.", getChartPath(), getInstanceId());
    }

    // =============================== RedundantChart runtime sync (redundant synchronized charts only) ===============================

    public void updateChartFromPeer(HashMap<Object, Object> chartScopeMap) {
        // Applies a scope update from the active peer. It expects the map to hold activeSteps,
        // whose keys rebuild the current element set.
        logger.trace("Chart scope update received from peer");

        // Clearing first drops any variable the peer no longer has, instead of merging old and
        // new.
        chartScope.clear();
        chartScope.putAll(chartScopeMap);

        PyChartScope activeSteps = (PyChartScope) chartScope.get("activeSteps");

        synchronized (currentElementIds) {
            currentElementIds.clear();
            // Each key must be an element id string; UUID.fromString throws
            // IllegalArgumentException otherwise.
            for (Object activeStep : activeSteps.keySet()) {
                currentElementIds.add(UUID.fromString((String) activeStep));
            }
        }
    }

    // =============================== shutdown ===============================

    protected void executionCompletionScript() {
        // Picks the closing script from completionEvent. Failures in onStop or onCancel fall back
        // to onAbort, while an onAbort failure is only logged.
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
                recover = false; // no recovery scripting from onAbort failures.
                break;
            // Any other event is only logged, and no script runs.
            default:
                logger.warn("Chart '{}'/{} Unexpected completion event '{}'", getChartPath(), getInstanceId(), completionEvent);
                return;
        }

        // A definition with no script for this event simply skips it.
        if (!TypeUtilities.isNullOrEmpty(script)) {
            logger.debug("Chart '{}'/{} Invoking script function '{}()'", getChartPath(), getInstanceId(), funcName);
            invoke(script, funcName, recover);
        }

    }

    /**
     * Called from the execution context's completion hook, or from updateRedundantPeerState.
     */
    protected void onChartWorkFinished() {
        logger.debug("Chart work finished for '{}'/{}. Event to fire after scripts: {}", getChartPath(), getInstanceId(), completionEvent);

        // Null means no stop, cancel or abort handler has run. StopRequested goes through the
        // state machine to onStopRequested, which sets StopFinished.
        if (completionEvent == null) {
            // No completion event recorded yet, so request a stop
            stateContext.handleEvent(ChartEvent.StopRequested, executionContext);
        }

        // Cleanup is queued once the final state is set, so the completion script, the final
        // state and its observers always run before cleanup and the future.
        getExecutionQueue().submit(() -> {
            // Runs on the execution queue, so the script and the final state event happen after
            // the work already queued.
            executionCompletionScript();
            stateContext.handleEvent(completionEvent, executionContext);

            // Submitted from inside the first task, so cleanup and the future wait until the final
            // state and its observers have run.
            getExecutionQueue().submit(() -> {
                cleanup();
                completionFuture.complete(this);
            }, "finalize");
        }, "update-final-state");
    }

    /**
     * Releases any thread blocked in the debugger and stops the ticker. Resetting it to null lets
     * initExecutors run again if the chart is started later.
     */
    protected void cleanup() {
        debugController.cancel();
        if (runningTimeTask != null) {
            runningTimeTask.cancel(false);
            runningTimeTask = null;
        }
    }

    /**
     * Default arguments: the chart scope as the only parameter.
     */
    private void invoke(String script, String function, boolean attemptRecovery) {
        invoke(script, function, attemptRecovery, new PyObject[]{chartScope});
    }

    /**
     * Compiles the script, runs it into a fresh locals map, looks up the named function and calls
     * it. Any Throwable is caught, so callers never see an exception. With recovery, a failing
     * onStart, for example, runs onAbort with abortCause set. That onAbort call passes false, so
     * recovery never repeats.
     */
    private void invoke(String script, String function, boolean attemptRecovery, PyObject[] pyArgs) {
        try {
            PyCode code = PyCompiler.compile(getScriptManager(), script);
            PyObject functionObject = runCode(code).get(Py.newStringOrUnicode(function));

            // A name whose value is not callable is reported as the function not being defined.
            if (!functionObject.isCallable()) {
                throw new Exception(String.format("function '%s' not defined.", function));
            }

            functionObject.__call__(pyArgs);
        } catch (Throwable cause) {
            logger.debug("Error executing '{}': {}. Attempt recovery? {}", function, cause.getMessage(), attemptRecovery, cause);

            if (attemptRecovery) {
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
     * One map serves as both globals and locals, so top-level definitions in the script end up in
     * the returned map.
     */
    private PyStringMap runCode(PyCode code) throws Exception {
        ScriptManager scriptManager = getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();
        scriptManager.runCode(code, locals, locals);
        return locals;
    }

    // =============================== ChartContext methods ===============================

    @Override
    public ExecutionQueue getExecutionQueue() {
        return executionContext.getQueue();
    }

    @Override
    public PyChartScope getChartScope() {
        return chartScope;
    }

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

    /**
     * Uses the project's script manager when a project manager exists, so project scripts are
     * visible. Otherwise it falls back to the gateway-wide one.
     */
    @Override
    public ScriptManager getScriptManager() {
        GatewayContext context = this.getGatewayContext();
        ProjectManager projectManager = context.getProjectManager();

        return projectManager != null ? projectManager.getProjectScriptManager(resourceId.getProjectName()) : getGatewayContext().getScriptManager();
    }

    public ChartContext getContext() {
        return this;
    }

    @Override
    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public ProjectResourceId getResourceId() {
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

    /**
     * While the debugger has a thread blocked in doBreak, Suspended takes the place of the state
     * machine's state.
     */
    public ChartStateEnum getChartState() {
        if (debugController != null && debugController.isSuspended()) {
            return ChartStateEnum.Suspended;
        }
        ChartState state = ((ChartState) stateContext.getState());
        return state.enumValue();
    }

    /**
     * Never null; it is empty when neither source nor cause is set. Example: source S and a cause
     * with a blank message but a nested cause give "Source: S\nCaused by: " followed by the nested
     * cause's toString.
     */
    @Nonnull
    public String getAbortMessage() {
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isNotBlank(abortSource)) {
            msg.append("Source: ").append(abortSource).append("\nCaused by: ");
        }

        if (abortCause != null) {
            String causeString = abortCause.getMessage();
            if (StringUtils.isBlank(causeString)) {
                causeString = abortCause.getCause() != null ? abortCause.getCause().toString() : abortCause.toString();
            }

            msg.append(causeString);
        }

        return msg.toString();
    }

    /**
     * Returns a copy taken under the set's lock, so callers can iterate it while the chart runs.
     */
    public List<UUID> getCurrentElementIds() {
        List<UUID> returnList = new ArrayList<>();
        synchronized (currentElementIds) {
            returnList.addAll(currentElementIds);
        }
        return returnList;
    }

    public CompletableFuture<ChartInstance> completionFuture() {
        return completionFuture;
    }

    /**
     * Delegates to the current controller; the no-op controller always answers false.
     */
    @Override
    public boolean shouldDebug(UUID stepId) {
        return debugController.shouldBreak(stepId);
    }

    @Override
    public void debug() {
        debugController.doBreak();
    }

    public void debugStep() {
        debugController.step();
    }

    public void debugResume() {
        debugController.resume();
    }

    /**
     * Builds the container for one definition and attaches a listener that routes its state
     * changes to fireElementEvent. For a parallel it recurses into each branch and registers those
     * elements only in elements, never in topLevelElements.
     */
    public ChartElement buildElement(final ElementDefinition definition, final ChartContext context) {
        final ScopeContext sc = new ScopeContext(context.getChartScope());
        StateContext.Observer listener = (previous, current) ->
            fireElementEvent(definition.getElementType(), definition.getElementId(), (Enum<?>) previous, (Enum<?>) current);

        if (definition instanceof ParallelDefinition) {
            ParallelElement parallelElement = new ParallelElement(context, (ParallelDefinition) definition, sc, this.logDetails);
            Set<UUID> toRemove = new HashSet<>();
            for (ElementDefinition startDefinition : parallelElement.getDefinition().getStartElements()) {
                ElementDefinitions.walk(startDefinition)
                    .forEach(elementDefinition -> {
                        ChartElement element = buildElement(elementDefinition, context);
                        UUID elementId = elementDefinition.getElementId();
                        elements.put(elementId, element);
                        //If we have persisted elements and the elementId for the current element is in the set of
                        //persisted elements then this is an element that we need to reconstitute. Go ahead and do it.
                        if (previousPersistedState.isPresent() && currentElementIds.contains(elementId)) {
                            parallelElement.addPersistedElement(elementId);
                            toRemove.add(elementId);
                        }
                    });
            }
            currentElementIds.removeAll(toRemove);
            StepContainer container = new StepContainer(context, parallelElement, sc);
            container.getStateContext().setListener(listener);
            return container;
        } else if (definition instanceof StepDefinition) {
            String factoryId = ((StepDefinition) definition).getFactoryId();
            // The step implementation is created by the factory registered under the definition's
            // factory id.
            StepElement stepElement = GatewayStepRegistry.get().getStepFactory(factoryId).get().create(context, sc, (StepDefinition) definition);

            // An enclosing step that was current at restore time is told it starts from persisted
            // state.
            if (previousPersistedState.isPresent() && stepElement instanceof EnclosingStep &&
                currentElementIds.contains(stepElement.getDefinition().getElementId())) {
                ((EnclosingStep) stepElement).setStartingFromPersistedState(true);
            }

            StepContainer container = new StepContainer(context, stepElement, sc);
            container.getStateContext().setListener(listener);
            return container;
        } else if (definition instanceof TransitionDefinition) {
            ExpressionTransition transitionElement = new ExpressionTransition(context, (TransitionDefinition) definition, sc);
            // A transition container receives its listener through the constructor, not through
            // setListener.
            return new TransitionContainer(context, transitionElement, sc, listener);
        } else {
            // Only parallel, step and transition definitions are supported; anything else fails
            // the build.
            throw new RuntimeException("unknown ElementDefinition: " + definition.getClass());
        }
    }

    /**
     * True only when redundancy is enabled and this node is currently the active one.
     */
    private boolean isRedundantActiveNode() {
        return context.getRedundancyManager().isRedundancyEnabled() && (context.getRedundancyManager().isActive());
    }

    // =============================== inner classes ===============================

    protected class ScopeLocatorAggregator implements ScopeLocator {

        /**
         * First asks the scope context itself, then each locator registered with ChartManager in
         * order. The first non-null result wins, and it returns null when none finds the
         * identifier.
         */
        @Override
        public PyChartScope locate(ScopeContext scopeContext, String identifier) {
            return scopeContext.locate(identifier).orElseGet(() -> ChartManager.get().getScopeLocators().stream()
                .map(l -> l.locate(scopeContext, identifier))
                .filter(s -> s != null)
                .findFirst()
                .orElse(null)
            );
        }
    }

    /**
     * Keeps each element's last reported state and how many are in a running state. All reads and
     * writes go through lock.
     */
    protected class ElementStateTracker {
        Object lock = new Object();
        Map<UUID, ElementStateEnum> curState = new HashMap<>();
        volatile int runningCount = 0;

        public ElementStateTracker() {
        }

        /**
         * Example: an element moving from a running state to a non-running one lowers the count by
         * one, and one moving between two running states leaves it unchanged. The first report for
         * an element only adds.
         */
        public void update(UUID element, ElementStateEnum state) {
            synchronized (lock) {
                ElementStateEnum prev = curState.put(element, state);
                if (prev != null && prev.isRunning()) {
                    runningCount--;
                }

                if (state.isRunning()) {
                    runningCount++;
                }

                // Wakes threads in waitForStoppedState so they re-check the count.
                lock.notifyAll();
            }
        }

        public int getRunningCount() {
            synchronized (lock) {
                return runningCount;
            }
        }

        // Waits until no element is running or the timeout elapses; returns whether none are running.
        public boolean waitForStoppedState(int time, TimeUnit units) {
            // The deadline is fixed once from nanoTime, and the remaining time is recomputed after
            // every wake. A remainder under one millisecond truncates to zero and ends the loop,
            // which leaves the final count check to decide. A zero timeout returns the current
            // answer at once, and an interrupt returns false.
            long now = System.nanoTime();
            long expiration = now + units.toNanos(time);

            synchronized (lock) {
                long timeLeftMS = TimeUnit.NANOSECONDS.toMillis(expiration - System.nanoTime());
                while (timeLeftMS > 0) {
                    if (runningCount == 0) {
                        return true;
                    }

                    try {
                        lock.wait(timeLeftMS);
                    } catch (InterruptedException ie) {
                        return false;
                    }

                    timeLeftMS = TimeUnit.NANOSECONDS.toMillis(expiration - System.nanoTime());
                }

                return runningCount == 0;
            }
        }
    }

    /**
     * Breakpoint hooks used by shouldDebug and debug, with two implementations chosen in start.
     */
    protected interface IDebugController {
        void step();

        void resume();

        void cancel();

        boolean shouldBreak(UUID step);

        void doBreak();

        boolean isSuspended();
    }

    /**
     * Blocks a caller of doBreak on lock until step, resume or cancel notifies it. wasStep is a
     * one-shot flag that makes the next eligible step break.
     */
    protected class DebugController implements IDebugController {

        Logger debugLogger = LoggerFactory.getLogger(getClass());
        Object lock = new Object();

        boolean wasStep = false;
        boolean canceled = false;
        boolean isSuspended = false;

        /**
         * Wakes the blocked thread and arms a break at the next eligible step.
         */
        @Override
        public void step() {
            debugLogger.debug("[{}] Step command received.", getInstanceId());
            synchronized (lock) {
                wasStep = true;
                lock.notifyAll();
            }
        }

        @Override
        public void resume() {
            // Wakes the blocked thread without arming a break, so only breakpointed steps stop it
            // again.
            debugLogger.debug("[{}] Resume command received.", getInstanceId());
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void cancel() {
            debugLogger.debug("[{}] Cancel command received.", getInstanceId());
            // Once set, canceled is never cleared, so every later shouldBreak is false and doBreak
            // returns at once.
            canceled = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Example: with wasStep set, any eligible step breaks. Otherwise only a step whose
         * Breakpoint property is true does. Begin, end and virtual steps never break.
         */
        @Override
        public boolean shouldBreak(UUID step) {
            if (canceled) {
                return false;
            }
            synchronized (lock) {
                if (isStepEligible(step) && (wasStep || isStepBreakpointed(step))) {
                    debugLogger.debug("[{}] Breakpoint blocking. Due to step? {}. Step id={}.", getInstanceId(), wasStep, step);
                    return true;
                }
                debugLogger.trace("[{}] Step does not have breakpoint: {}", getInstanceId(), step);
                return false;
            }
        }

        /**
         * Clears the step flag before waiting, so a single step command only breaks once.
         * isSuspended stays true while waiting and is reset in finally, even on interrupt.
         */
        @Override
        public void doBreak() {
            synchronized (lock) {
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
         * The Breakpoint property must be present and convert to true; a missing or false value
         * means no break.
         */
        protected boolean isStepBreakpointed(UUID step) {
            StepDefinition def = (StepDefinition) ChartInstance.this.getElement(step).getDefinition();
            return (def.getProperties().contains(ChartStepProperties.Breakpoint) &&
                Boolean.TRUE.equals(TypeUtilities.toBool(def.getProperties().get(ChartStepProperties.Breakpoint))));
        }

        // Cannot break on begin/end steps or virtual steps
        protected boolean isStepEligible(UUID step) {
            // A step is virtual when its Name equals "virtual-" followed by its own id, ignoring
            // case. Both checks cast the definition to StepDefinition, so the id must belong to a
            // step element.
            StepDefinition def = (StepDefinition) ChartInstance.this.getElement(step).getDefinition();
            return !("end-step".equalsIgnoreCase(def.getFactoryId()) || "begin-step".equalsIgnoreCase(def.getFactoryId()))
                && !TypeUtilities.equalsIgnoreCase(String.format("virtual-%s", step), def.getProperties().get(ChartStepProperties.Name));
        }

    }

    /**
     * Used when debugging is off: it never breaks or blocks, and getChartState never reports
     * Suspended.
     */
    protected class NonDebugController implements IDebugController {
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
