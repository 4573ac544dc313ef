/*
 * Adapts a TransitionElement to the element state machine. Each lifecycle callback (activate,
 * deactivate, pause, resume, abort, cancel) calls the matching method on the wrapped transition,
 * then sends the matching *Finished event back into the StateContext it was given, so each request
 * completes within the same call. The container's own StateContext starts in ElementInactive and
 * reports changes to the observer passed to the constructor. Status combines the machine's current
 * state with the last activation time and the wrapped transition's most recent value, and
 * following elements are looked up by id through the chart context.
 */
package com.garvozo.sfc.elements;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.ChartElement;
import com.garvozo.sfc.api.elements.TransitionElement;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.TransitionDefinition;
import com.garvozo.sfc.fsm.StateContext;
import com.garvozo.sfc.fsm.element.ElementEvent;
import com.garvozo.sfc.fsm.element.ElementInactive;
import com.garvozo.sfc.fsm.element.ElementState;
import com.garvozo.sfc.rpc.ChartStatus;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransitionContainer implements ElementContainer, TransitionElement {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Null until the first activate request. It is reset on every activation and never cleared, so
     * status still shows the last activation after deactivation.
     */
    private volatile Date lastActivation = null;

    private final StateContext<ElementEvent> stateContext;
    private final ChartContext chartContext;
    private final TransitionElement transitionElement;
    private final String logId;
    private ScopeContext scopeContext;

    public TransitionContainer(ChartContext chartContext,
                               TransitionElement transitionElement,
                               ScopeContext scopeContext,
                               StateContext.Observer listener) {
        this.chartContext = chartContext;
        this.transitionElement = transitionElement;
        this.scopeContext = scopeContext;
        // Prefix for trace logs; an element id of T1 gives "transition:T1".
        logId = String.format("transition:%s", transitionElement.getDefinition().getElementId());
        // This container is passed to the state machine together with the starting ElementInactive
        // state.
        stateContext = new StateContext<>(this, new ElementInactive(), logId);
        stateContext.setListener(listener);
    }

    public ScopeContext getScopeContext() {
        return scopeContext;
    }

    @Override
    public void onAbortRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        logger.trace("[{}] onAbortRequested", logId);
        // Abort and cancel do the same work as deactivate; only the finished event that is fed
        // back differs.
        deactivateTransition();
        stateContext.handleEvent(ElementEvent.AbortFinished, executionContext);
    }

    @Override
    public void onCancelRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        logger.trace("[{}] onCancelRequested", logId);
        deactivateTransition();
        stateContext.handleEvent(ElementEvent.CancelFinished, executionContext);
    }

    @Override
    public void onActivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        logger.trace("[{}] onActivateRequested. Current state: {}", logId, getElementStatus().getElementState());
        // The time is stamped before activation runs, so it is recorded even if activation returns
        // early.
        lastActivation = new Date();
        activateTransition();
        stateContext.handleEvent(ElementEvent.ActivateFinished, executionContext);
    }

    @Override
    public void onDeactivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        logger.trace("[{}] onDeactivateRequested", logId);
        deactivateTransition();
        stateContext.handleEvent(ElementEvent.DeactivateFinished, executionContext);
    }

    @Override
    public void onPauseRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        logger.trace("[{}] onPauseRequested", logId);
        pauseTransition();
        stateContext.handleEvent(ElementEvent.PauseFinished, executionContext);
    }

    @Override
    public void onResumeRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        logger.trace("[{}] onResumeRequested", logId);
        resumeTransition();
        stateContext.handleEvent(ElementEvent.ResumeFinished, executionContext);
    }

    @Override
    public StateContext<ElementEvent> getStateContext() {
        return stateContext;
    }


    @Override
    public ChartStatus.ElementStatus getElementStatus() {
        // The cast relies on every state this StateContext holds being an ElementState.
        ElementState state = (ElementState) getStateContext().getState();
        return new ChartStatus.TransitionElementStatus(getDefinition().getElementId(),
                state.enumValue(),
                lastActivation,
                transitionElement.getMostRecentValue());
    }

    @Override
    public void setListener(TransitionListener listener) {
        // The listener goes straight to the wrapped element, so transition notifications bypass
        // this container.
        transitionElement.setListener(listener);
    }

    @Override
    public TransitionDefinition getDefinition() {
        return transitionElement.getDefinition();
    }

    private List<ChartElement> getNextElements() {
        // Builds the list in the order the definition gives, resolving each id through the chart
        // context; Guava's ImmutableList builder rejects null entries.
        ImmutableList.Builder<ChartElement> builder = ImmutableList.builder();
        for (ElementDefinition ed : transitionElement.getDefinition().getNextElements()) {
            ChartElement element = chartContext.getElement(ed.getElementId());
            builder.add(element);
        }
        return builder.build();
    }

    public ElementContainer getNextStep() {
        // Only the first next element is used. An empty list throws IndexOutOfBoundsException, and
        // an element that is not an ElementContainer throws ClassCastException.
        return (ElementContainer) getNextElements().get(0);
    }

    @Override
    public void activateTransition() {
        // This method and the three below pass straight through to the wrapped transition; the
        // lifecycle callbacks above call them.
        transitionElement.activateTransition();
    }

    @Override
    public void deactivateTransition() {
        transitionElement.deactivateTransition();
    }


    @Override
    public void pauseTransition() {
        transitionElement.pauseTransition();
    }

    @Override
    public void resumeTransition() {
        transitionElement.resumeTransition();
    }

    @Override
    public QualifiedValue getMostRecentValue() {
        return transitionElement.getMostRecentValue();
    }

}
