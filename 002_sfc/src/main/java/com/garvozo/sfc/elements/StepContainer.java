/*
 * Runs one chart step through its life cycle by handling element events. It keeps the step's scope
 * in the chart scope's "activeSteps" map, updates a running-time counter once a second, and wires
 * the step to its outgoing transitions. Activation creates a step controller, starts the step, and
 * then either deactivates at once when there are no outgoing elements or activates the
 * transitions. The first transition whose listener fires sets nextStep and queues a
 * DeactivateRequested. Once the controller completes, deactivation tears down the transitions and
 * queues the next step's activation. Pause, resume, cancel and abort stop or restart the timer and
 * detach or reattach the transition listeners.
 */
package com.garvozo.sfc.elements;

import com.google.common.collect.ImmutableList;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.StepScopeVariables;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.ChartElement;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.action.ActionStepProperties;
import com.garvozo.sfc.fsm.StateContext;
import com.garvozo.sfc.fsm.element.ElementEvent;
import com.garvozo.sfc.fsm.element.ElementInactive;
import com.garvozo.sfc.fsm.element.ElementState;
import com.garvozo.sfc.rpc.ChartStatus;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepContainer extends AbstractChartElement<StepDefinition> implements ElementContainer, StepScopeVariables {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private ScopeContext scopeContext;
    private final StateContext<ElementEvent> stateContext;
    private final StepElement stepElement;
    /**
     * Written on the event thread and read by the scheduler thread in incrementRunningTime and by
     * getElementStatus, hence volatile.
     */
    private volatile Date lastActivation = null;
    private volatile ScheduledFuture<?> runningTimeTask;
    private StepControllerImpl stepController;
    /**
     * Set only by followTransition on the execution queue and read after deactivation; while it is
     * null, no next step is activated.
     */
    private ElementContainer nextStep = null;
    /**
     * True only while the chart context's debug() call is in progress, and reported through
     * getElementStatus.
     */
    private boolean breakpointActive = false;

    public StepContainer(ChartContext chartContext, StepElement stepElement, ScopeContext scopeContext) {
        super(chartContext, (StepDefinition) stepElement.getDefinition());
        this.scopeContext = scopeContext;
        this.stateContext = new StateContext<>(this, new ElementInactive(), String.format("%s:%s", getDefinition().getElementType().name(), getDefinition().getElementId()));
        this.stepElement = stepElement;

        // Reuses a scope already registered under this step's id, so its variables carry over;
        // otherwise a fresh scope is built. The cast assumes the chart scope already holds an
        // "activeSteps" entry.
        PyChartScope activeSteps = (PyChartScope)scopeContext.getChartScope().get("activeSteps");
        if(activeSteps.containsKey(stepElement.getDefinition().getElementId().toString())){
            PyChartScope stepScope = (PyChartScope) activeSteps.get(stepElement.getDefinition().getElementId().toString());
            scopeContext.setStepScope(stepScope);
        }
        else{
            scopeContext.setStepScope(createStepScope());
        }

    }
    @Override
    public ScopeContext getScopeContext() {
        return scopeContext;
    }

    protected boolean hasNextElements() {
        return !getDefinition().getNextElements().isEmpty();
    }
    protected List<ChartElement> getNextElements(){
        ImmutableList.Builder<ChartElement> builder = ImmutableList.builder();
        for (ElementDefinition ed : getDefinition().getNextElements()) {
            ChartElement element = getChartContext().getElement(ed.getElementId());
            builder.add(element);
        }
        return builder.build();
    }

    protected PyChartScope createStepScope(){
        PyChartScope stepScope = new PyChartScope();
        stepScope.setVariable("runningTime", 0l);
        stepScope.setVariable("id", getDefinition().getElementId().toString());
        // A parallel block always gets the fixed name, whatever Name property is set.
        String stepName = (String)getDefinition().getProperties().getOrDefault(ActionStepProperties.Name);
        if (stepElement instanceof ParallelElement) {
            stepName = "Parallel Block";
        }
        stepScope.setVariable("name", stepName);
        // When present, associated data is merged into the step scope as additional variables.
        JSONObject ascData = (JSONObject)getDefinition().getProperties().getOrElse(ChartStepProperties.AssociatedData, null);
        if(ascData != null){
            stepScope.insert(ascData);
        }
        return stepScope;
    }

    protected void initializeStepScopeForActivation(){
        PyChartScope stepScope = getScopeContext().getStepScope();
        if(stepScope != null){
            stepScope.setVariable("runningTime", 0l);
        }
        // Registers the scope under the step id; cleanupScopeForDeactivation removes it, and the
        // constructor looks it up here.
        getScopeContext().getChartScope().getSubScope("activeSteps").setVariable(getDefinition().getElementId().toString(), stepScope);
    }

    protected void cleanupScopeForDeactivation(){
        getScopeContext().getChartScope().getSubScope("activeSteps").remove(getDefinition().getElementId().toString());
    }

    @Override
    public void onActivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        // A breakpoint on this step runs the debug hook before anything else in activation.
        if(getChartContext().shouldDebug(getDefinition().getElementId())) {
            breakpointActive = true;
            getChartContext().debug();
            breakpointActive = false;
        }

        // Checked after the breakpoint so that a chart stopped while at the breakpoint does not
        // activate the step.
        if (!getChartContext().isRunning()) {
            logger.debug("Cancelling activation, chart has been paused or cancelled.");
            return;
        }

        // wait before activating again if the last activation was less than 100ms ago
        if (lastActivation != null && System.currentTimeMillis() - lastActivation.getTime() < 100) {
            // The sleep is a fixed 100 ms rather than the remainder: a reactivation 30 ms after
            // the last one still waits 100 ms.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // A new controller is created for each activation; its completion gates deactivation,
        // pause and cancellation.
        stepController = new StepControllerImpl(executionContext, getDefinition().getElementId().toString());
        // Set before the timer starts so that incrementRunningTime always has a base time.
        lastActivation = new Date();
        initializeStepScopeForActivation();
        stepElement.activateStep(stepController);
        startRunningTimer();
        // immediately complete step activation by sending ActivateFinished
        stateContext.handleEvent(ElementEvent.ActivateFinished, executionContext);

        if (!hasNextElements()) {
            // last step, deactivate now that the controller has been created
            stateContext.handleEvent(ElementEvent.DeactivateRequested, executionContext);
            executionContext.completionFuture().complete(this);
        } else {
            activateTransitions(executionContext);
        }
    }

    /**
     * The timer is stopped and the listeners are detached before the step is cancelled, so that a
     * transition firing during cancellation cannot start followTransition.
     */
    protected void cancelStep(StateContext<ElementEvent> stateContext, ExecutionContext executionContext, ElementEvent onFinishEvent) {
        stopRunningTimer();
        deactivateTransitions();
        stepElement.cancelStep();

        if (stepController != null) {
            // wait until the stepController completes before finishing the cancellation
            stepController.whenComplete(() -> finishCancellation(executionContext, onFinishEvent));
        } else {
            // step hasn't been activated yet
            finishCancellation(executionContext, onFinishEvent);
        }

    }

    /**
     * The scope is removed before the finish event, then the completion future is completed with
     * this container.
     */
    protected void finishCancellation(ExecutionContext executionContext, ElementEvent onFinishEvent) {
        cleanupScopeForDeactivation();
        stateContext.handleEvent(onFinishEvent, executionContext);
        executionContext.completionFuture().complete(this);
    }

    @Override
    public void onAbortRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        cancelStep(stateContext, executionContext, ElementEvent.AbortFinished);
    }

    @Override
    public void onCancelRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        cancelStep(stateContext, executionContext, ElementEvent.CancelFinished);
    }

    @Override
    public void onDeactivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        stopRunningTimer();
        // stepController is dereferenced without a null check, so this path expects a prior
        // activation.
        stepElement.deactivateStep();

        // wait until the stepController completes before deactivating
        stepController.whenComplete(() -> {
            // skip deactivation while pausing
            if(getStateContext().getState().enumValue() == ElementStateEnum.Pausing) {
                return;
            }

            // Removes the step from "activeSteps" before DeactivateFinished, so scripts reacting
            // to that event no longer see it as active.
            cleanupScopeForDeactivation();
            stateContext.handleEvent(ElementEvent.DeactivateFinished, executionContext);

            // queue activation of the next step, unless the chart has been stopped already
            if (getChartContext().isRunning()) {
                // The transition list is captured here, outside the queued task.
                List<TransitionContainer> transitions = getNextElements().stream().map(element -> (TransitionContainer)element).collect(Collectors.toList());
                executionContext.getQueue().submit(() -> {
                    // clear the transition listeners while on the execution queue
                    transitions.forEach(t -> t.setListener(null));
                    // submit activations to next step and all deactivations for the step's transitions
                    executionContext.lock();
                    try {
                        transitions.forEach(t -> t.getStateContext().handleEvent(ElementEvent.DeactivateRequested, executionContext));
                        // nextStep remains null when deactivation did not come from
                        // followTransition, for example on the last step, where the transition
                        // list is also empty.
                        if (nextStep != null) {
                            nextStep.getStateContext().handleEvent(ElementEvent.ActivateRequested, executionContext);
                        }
                    } finally {
                        executionContext.unlock();
                    }
                }, "activate next step");
            }
        });
    }

    @Override
    public void onPauseRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        stopRunningTimer();

        // pause the step, then deactivate all of the step's transitions
        stepElement.pauseStep();
        // Detaching the listeners means a transition that becomes true while paused does not
        // complete the old future.
        deactivateTransitions();

        if (stepController != null) {
            // stepController is null if the step has not been activated yet
            stepController.whenComplete(() -> stateContext.handleEvent(ElementEvent.PauseFinished, executionContext));
        }
    }

    @Override
    public void onResumeRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        // The timer restarts, but runningTime is still measured from lastActivation, so paused
        // time counts. For example, activation at 0 s, pause at 5 s and resume at 20 s give a
        // value of 21 on the next tick.
        startRunningTimer();
        activateTransitions(executionContext);
        // Resumes with the same controller that was created at activation.
        stepElement.resumeStep(stepController);
        stateContext.handleEvent(ElementEvent.ResumeFinished, executionContext);
    }

    protected void followTransition(TransitionContainer targetTransition, ExecutionContext executionContext) {
        executionContext.getQueue().submit(() -> {
            // Setting nextStep on the queue before DeactivateRequested ensures the completion
            // callback in onDeactivateRequested sees it.
            this.nextStep = targetTransition.getNextStep();

            // make this step container handle this event right away on the execution queue
            getStateContext().handleEvent(ElementEvent.DeactivateRequested, executionContext);
        }, "queue next step");
    }


    protected void startRunningTimer() {
        // Stops any existing task first, so at most one ticking task exists per container.
        if (runningTimeTask != null) {
            stopRunningTimer();
        }
        // The first tick comes one second after start, then one each second on the chart's shared
        // scheduler.
        this.runningTimeTask = getChartContext().SharedScheduler.scheduleAtFixedRate(this::incrementRunningTime, 1, 1, TimeUnit.SECONDS);
    }

    protected void stopRunningTimer() {
        if (runningTimeTask != null) {
            // cancel(false) lets a tick that is already running finish instead of interrupting it.
            runningTimeTask.cancel(false);
            runningTimeTask = null;
        }
    }

    protected void incrementRunningTime() {
        // Truncates to whole seconds: 2999 ms elapsed gives 2.
        long runningTime = TimeUnit.SECONDS.convert(System.currentTimeMillis() - lastActivation.getTime(), TimeUnit.MILLISECONDS);
        getScopeContext().getStepScope().setVariable("runningTime", runningTime);
    }

    @Override
    public ChartStatus.ElementStatus getElementStatus() {
        ElementState state = (ElementState) getStateContext().getState();
        return new ChartStatus.StepElementStatus(getDefinition().getElementId(), state.enumValue(), lastActivation, breakpointActive);
    }

    protected void activateTransitions(ExecutionContext executionContext) {
        // Every next element is cast to TransitionContainer, so a step's next elements are
        // expected to be transitions.
        List<TransitionContainer> transitions = getNextElements().stream().map(element -> (TransitionContainer)element).collect(Collectors.toList());

        // provide each transition with a future to complete in a TransitionListener to capture the first transitions' whose conditions are met
        CompletableFuture<TransitionContainer> future = new CompletableFuture<>();
        transitions.forEach(t -> {
            // set the previousScope reference before activation
            t.getScopeContext().setPreviousScope(getScopeContext().getStepScope());
            // provide the listener before activation
            t.setListener(te -> future.complete(t));

        });

        // These operations need to be queued up atomically, within ExecutionContext.lock()
        executionContext.lock();
        try {
            transitions.forEach(t -> t.getStateContext().handleEvent(ElementEvent.ActivateRequested, executionContext));
        } finally {
            executionContext.unlock();
        }

        // Only the first completion of the future counts; later listener calls do nothing, and the
        // transition is followed only while the chart is running.
        future.thenAccept(transition -> {
            if (getChartContext().isRunning()) {
                followTransition(transition, executionContext);
            }
        });
    }

    protected void deactivateTransitions() {
        // Clears each listener, so any transition that fires later no longer reaches this step.
        getNextElements().stream().map(element -> (TransitionContainer)element).forEach(t -> t.setListener(null));
    }

    @Override
    public StateContext<ElementEvent> getStateContext() {
        return stateContext;
    }

    public StepElement getStepElement() {
        return stepElement;
    }
}
