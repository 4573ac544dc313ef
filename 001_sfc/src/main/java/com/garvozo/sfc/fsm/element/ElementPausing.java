/*
 * State of an element whose pause is in progress. PauseFinished completes it into ElementPaused.
 * Abort, cancel and resume requests redirect it to their in-progress states, and action forwards
 * each of those requests to the ElementEventHandler context.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementPausing implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case PauseFinished:
                return new ElementPaused();
            case AbortRequested:
                return new ElementAborting();
            case CancelRequested:
                return new ElementCancelling();
            case ResumeRequested:
                // A resume request made during pausing skips ElementPaused and goes straight to
                // ElementResuming.
                return new ElementResuming();
            default:
                // DeactivateRequested is ignored here, unlike in ElementActive and
                // ElementActivating, so the state and callbacks stay unchanged.
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        ElementEventHandler element = (ElementEventHandler) stateContext.getContext();
        switch(event) {
            case AbortRequested:
                element.onAbortRequested(stateContext, executionContext);
                break;
            case CancelRequested:
                element.onCancelRequested(stateContext, executionContext);
                break;
            case ResumeRequested:
                element.onResumeRequested(stateContext, executionContext);
                break;
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Pausing;
    }
}
