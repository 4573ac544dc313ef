/*
 * State of an element whose activation is in progress. transition picks the next state for an
 * event, and action forwards each accepted request to the ElementEventHandler held as the state
 * context's context. Abort, cancel, deactivate and pause requests are accepted before activation
 * completes, and ActivateFinished moves to ElementActive without any callback.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementActivating implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case AbortRequested:
                return new ElementAborting();
            case CancelRequested:
                return new ElementCancelling();
            case ActivateFinished:
                return new ElementActive();
            case DeactivateRequested:
                return new ElementDeactivating();
            case PauseRequested:
                return new ElementPausing();
            // A repeated ActivateRequested and every Finished event except ActivateFinished keep
            // the current state.
            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        // The cast runs before the switch, so a context that does not implement
        // ElementEventHandler throws ClassCastException for every event, even ignored ones.
        ElementEventHandler element = (ElementEventHandler) stateContext.getContext();
        // ActivateFinished and the unlisted events run no callback, which mirrors transition
        // keeping the state for the events it ignores.
        switch (event) {
            case AbortRequested:
                element.onAbortRequested(stateContext, executionContext);
                break;
            case CancelRequested:
                element.onCancelRequested(stateContext, executionContext);
                break;
            case PauseRequested:
                element.onPauseRequested(stateContext, executionContext);
                break;
            case DeactivateRequested:
                element.onDeactivateRequested(stateContext, executionContext);
                break;
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Activating;
    }
}
