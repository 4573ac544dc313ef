/*
 * State of an element whose resume is in progress. ResumeFinished returns it to ElementActive.
 * Abort, cancel and deactivate requests redirect it to their in-progress states, and action
 * forwards those three requests to the ElementEventHandler context.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementResuming implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case ResumeFinished:
                // ResumeFinished reaches the same ElementActive state as ActivateFinished, and it
                // runs no callback.
                return new ElementActive();
            case AbortRequested:
                return new ElementAborting();
            case CancelRequested:
                return new ElementCancelling();
            case DeactivateRequested:
                return new ElementDeactivating();
            default:
                // PauseRequested is ignored while resuming; a pause is accepted only once the
                // element is back in ElementActive.
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        // The cast throws ClassCastException when the context object does not implement
        // ElementEventHandler.
        ElementEventHandler handler = (ElementEventHandler) stateContext.getContext();
        switch (event) {
            case AbortRequested:
                handler.onAbortRequested(stateContext, executionContext);
                break;
            case CancelRequested:
                handler.onCancelRequested(stateContext, executionContext);
                break;
            case DeactivateRequested:
                handler.onDeactivateRequested(stateContext, executionContext);
                break;
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Resuming;
    }
}
