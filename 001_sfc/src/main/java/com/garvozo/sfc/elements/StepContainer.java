/*
 * Drives one chart step through its state machine. Activation starts the wrapped StepElement
 * through a new StepControllerImpl, starts a once-a-second running-time counter and arms the
 * outgoing transitions. The first transition to fire sets nextStep and requests this step's
 * deactivation. When the step work completes, the scope is dropped from activeSteps, the
 * transitions are deactivated and nextStep is activated on the same context. Cancel, abort and
 * pause stop the timer and detach transition listeners, then finish after the step work completes.
 * Completing the context's completion future is how a branch ends.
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
     * Set on each activation and read by the timer thread and by the status. Volatile so the timer
     * thread sees updates.
     */
    private volatile Date lastActivation = null;
    /**
     * Holds at most one scheduled task, because startRunningTimer cancels any existing one first.
     */
    private volatile ScheduledFuture<?> runningTimeTask;
    /**
     * Replaced on every activation. Resume, deactivate, pause and cancel reuse it to wait for the
     * step work.
     */
    private StepControllerImpl stepController;
    /**
     * Target step set by followTransition and activated at the end of deactivation. When it is
     * null, nothing is activated next.
     */
    private ElementContainer nextStep = null;
    /**
     * True only while the chart's debug call runs during activation. It is reported in the element
     * status.
     */
    private boolean breakpointActive = false;

    public StepContainer(ChartContext chartContext,
                         StepElement stepElement,
                         ScopeContext scopeContext) {

        super(chartContext, stepElement.getDefinition());

        this.scopeContext = scopeContext;
        // The state machine starts inactive and is named type:id, that is, the element type's enum
        // name, a colon, then the element UUID.
        stateContext = new StateContext<>(this, new ElementInactive(), String.format("%s:%s", getDefinition().getElementType().name(), getDefinition().getElementId()));
        this.stepElement = stepElement;

        // When activeSteps already holds a scope under this element's id, that scope is reused so
        // the step keeps its existing variables. Otherwise a fresh scope is built.
        PyChartScope activeSteps = (PyChartScope) scopeContext.getChartScope().get("activeSteps");

        if (activeSteps.containsKey(stepElement.getDefinition().getElementId().toString())) {
            PyChartScope stepScope = (PyChartScope) activeSteps.get(stepElement.getDefinition().getElementId().toString());
            scopeContext.setStepScope(stepScope);
        } else {
            scopeContext.setStepScope(createStepScope());
        }

    }

    public ScopeContext getScopeContext() {
        return scopeContext;
    }

    protected boolean hasNextElements() {
        return getDefinition().getNextElements().size() > 0;
    }

    protected List<ChartElement> getNextElements() {
        ImmutableList.Builder<ChartElement> builder = ImmutableList.builder();

        for (ElementDefinition ed : getDefinition().getNextElements()) {
            ChartElement element = getChartContext().getElement(ed.getElementId());
            builder.add(element);
        }

        return builder.build();
    }

    /**
     * A fresh scope holds runningTime 0, the element id as a string and the Name property. A
     * wrapped ParallelElement is always named Parallel Block. Associated data, when set, is
     * inserted after these defaults.
     */
    protected PyChartScope createStepScope() {
        PyChartScope stepScope = new PyChartScope();

        stepScope.setVariable("runningTime", 0L);
        stepScope.setVariable("id", getDefinition().getElementId().toString());

        String stepName = (String) getDefinition().getProperties().getOrDefault(ActionStepProperties.Name);

        if (stepElement instanceof ParallelElement) {
            stepName = "Parallel Block";
        }

        stepScope.setVariable("name", stepName);

        JSONObject ascData = getDefinition().getProperties().getOrElse(ChartStepProperties.AssociatedData, null);

        if (ascData != null) {
            stepScope.insert(ascData);
        }

        return stepScope;
    }

    /**
     * Resets runningTime to 0 on each activation and publishes the scope under the element id in
     * activeSteps. cleanupScopeForDeactivation removes that same key.
     */
    protected void initializeStepScopeForActivation() {
        PyChartScope stepScope = getScopeContext().getStepScope();
        if (stepScope != null) {
            stepScope.setVariable("runningTime", 0L);
        }

        getScopeContext().getChartScope().getSubScope("activeSteps").setVariable(getDefinition().getElementId().toString(), stepScope);
    }

    protected void cleanupScopeForDeactivation() {
        getScopeContext().getChartScope().getSubScope("activeSteps").remove(getDefinition().getElementId().toString());
    }

    /**
     * Activates the step, then either deactivates it right away (no next elements) or activates its transitions.
     *
     * @param stateContext     the state context of this element
     * @param executionContext the execution context to run in
     */
    @Override
    public void onActivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        // The debug call is made with breakpointActive set, so status queries made during it
        // report the breakpoint.
        if (getChartContext().shouldDebug(getDefinition().getElementId())) {
            breakpointActive = true;
            getChartContext().debug();
            breakpointActive = false;
        }

        // Checked after the breakpoint wait. If the chart is no longer running, nothing is
        // activated and no completion future is completed.
        if (!getChartContext().isRunning()) {
            logger.debug("Cancelling activation, chart has been paused or cancelled.");
            return;
        }

        // ensure that step activations/deactivations don't occur too quickly after one another
        if (lastActivation != null && System.currentTimeMillis() - lastActivation.getTime() < 100) {
            try {Thread.sleep(100);} catch (InterruptedException e) {}
        }

        // A new controller per activation, so later whenComplete calls refer to this activation's
        // step work.
        stepController = new StepControllerImpl(executionContext, getDefinition().getElementId().toString());

        // Set before the timer starts, so incrementRunningTime has a start time on its first tick.
        lastActivation = new Date();

        initializeStepScopeForActivation();

        stepElement.activateStep(stepController);
        startRunningTimer();

        stateContext.handleEvent(ElementEvent.ActivateFinished, executionContext);

        // With no outgoing transitions, the step deactivates at once and completes the context's
        // completion future. For the last step of a parallel branch, this ends the branch.
        if (!hasNextElements()) {
            stateContext.handleEvent(ElementEvent.DeactivateRequested, executionContext);
            executionContext.completionFuture().complete(this);
        } else {
            activateTransitions(executionContext);
        }
    }

    /**
     * The timer is stopped and transition listeners are detached before the step element is
     * cancelled, so a transition firing now cannot queue a follow. The finish event waits for the
     * step work when a controller exists; a step never activated has no controller and finishes at
     * once.
     */
    protected void cancelStep(StateContext<ElementEvent> stateContext, ExecutionContext executionContext, ElementEvent onFinishEvent) {
        stopRunningTimer();
        deactivateTransitions();
        stepElement.cancelStep();

        if (stepController != null) {
            stepController.whenComplete(() -> finishCancellation(executionContext, onFinishEvent));
        } else {
            finishCancellation(executionContext, onFinishEvent);
        }
     }

     /**
      * Removes the step from activeSteps, feeds the given finish event to the state machine and
      * completes the context's completion future.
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
        stepElement.deactivateStep();

        stepController.whenComplete(() -> {
            // While the state machine is Pausing, this completion leaves the scope, the state and
            // the transitions untouched, so onResumeRequested can carry on from them.
            if (getStateContext().getState().enumValue() == ElementStateEnum.Pausing) {
                // We're pausing; leave the step scope and transitions as they are.
                return;
            }

            // Clean up the step scope
            cleanupScopeForDeactivation();

            stateContext.handleEvent(ElementEvent.DeactivateFinished, executionContext);

            // Nothing more happens if the chart stopped running in the meantime.
            if (getChartContext().isRunning()) {
                // activate the next element
                List<TransitionContainer> transitions = getNextElements().stream().map(element -> (TransitionContainer) element).collect(Collectors.toList());

                // Runs on the queue. Listeners are cleared first so no other transition can
                // trigger a second follow. Then, under the context lock, the transitions are
                // deactivated and nextStep, if set, is activated on the same context.
                executionContext.getQueue().submit(() -> {
                    transitions.forEach(t -> t.setListener(null));

                    executionContext.lock();

                    try {
                        transitions.forEach(t -> {
                            t.getStateContext().handleEvent(ElementEvent.DeactivateRequested, executionContext);
                        });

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
        stepElement.pauseStep();
        deactivateTransitions();

        // PauseFinished is sent only after the step work has returned, through the controller's
        // completion hook.
        if (stepController != null) {
            stepController.whenComplete(() -> stateContext.handleEvent(ElementEvent.PauseFinished, executionContext));
        }
    }

    @Override
    public void onResumeRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        // lastActivation is not reset, so running time keeps counting from the original
        // activation. A step paused 10 s in and resumed at 30 s reports 31 at the next tick. The
        // same controller is reused.
        startRunningTimer();
        activateTransitions(executionContext);
        stepElement.resumeStep(stepController);
        stateContext.handleEvent(ElementEvent.ResumeFinished, executionContext);
    }

    protected void followTransition(TransitionContainer targetTransition, ExecutionContext executionContext) {
        // Runs on the queue instead of inside the transition listener. nextStep is set before
        // DeactivateRequested so the deactivation completion knows what to activate.
        executionContext.getQueue().submit(() -> {
            nextStep = targetTransition.getNextStep();
            getStateContext().handleEvent(ElementEvent.DeactivateRequested, executionContext);
        }, "queue next step");
    }

    protected void startRunningTimer() {
        // Keeps a single timer task. The first tick comes one second after start.
        if (runningTimeTask != null) {
            stopRunningTimer();
        }

        runningTimeTask = getChartContext().SharedScheduler.scheduleAtFixedRate(
                this::incrementRunningTime, 1, 1, TimeUnit.SECONDS);
    }

    protected void stopRunningTimer() {
        if (runningTimeTask != null) {
            runningTimeTask.cancel(false);
            runningTimeTask = null;
        }
    }

    protected void incrementRunningTime() {
        // Elapsed whole seconds since lastActivation, truncated, so 2500 ms gives 2.
        long runningTime = TimeUnit.SECONDS.convert(System.currentTimeMillis() - lastActivation.getTime(), TimeUnit.MILLISECONDS);
        getScopeContext().getStepScope().setVariable("runningTime", runningTime);
    }

    @Override
    public ChartStatus.ElementStatus getElementStatus() {
        ElementState state = (ElementState) getStateContext().getState();
        return new ChartStatus.StepElementStatus(getDefinition().getElementId(), state.enumValue(), lastActivation, breakpointActive);
    }

    protected void activateTransitions(ExecutionContext executionContext) {
        // One future is shared by all transitions. The first listener to fire completes it, and
        // later completions have no effect, so at most one transition is followed per call.
        List<TransitionContainer> transitions = getNextElements().stream().map(element -> (TransitionContainer) element).collect(Collectors.toList());
        CompletableFuture<TransitionContainer> future = new CompletableFuture<>();

        transitions.forEach(t -> {
            // Each transition gets this step's scope as its previous scope before it is activated.
            t.getScopeContext().setPreviousScope(getScopeContext().getStepScope());
            t.setListener(te -> future.complete(t));
        });

        executionContext.lock();
        try {
            transitions.forEach(t -> {
                t.getStateContext().handleEvent(ElementEvent.ActivateRequested, executionContext);
            });
        } finally {
            executionContext.unlock();
        }

        // The follow is skipped if the chart stopped running before a transition fired.
        future.thenAccept(transition -> {
            if (getChartContext().isRunning()) {
                followTransition(transition, executionContext);
            }
        });
    }

    /**
     * Only detaches listeners. The transitions receive no event and stay in their current state.
     */
    protected void deactivateTransitions() {
        getNextElements().stream().map(element -> (TransitionContainer) element).forEach(t -> t.setListener(null));
    }

    // region Getters and Setters
    @Override
    public StateContext<ElementEvent> getStateContext() {
        return stateContext;
    }

    public StepElement getStepElement() {
        return stepElement;
    }

    // endregion
}
