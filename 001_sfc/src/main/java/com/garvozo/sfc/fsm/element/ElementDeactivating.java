/*
 * State of an element whose deactivation is in progress. DeactivateFinished completes it into
 * ElementInactive. Abort, cancel, pause and activate requests redirect it to the matching
 * in-progress state. Its action forwards those four requests to the ElementEventHandler held as
 * the state context's context.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementDeactivating implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case DeactivateFinished:
                return new ElementInactive();
            case AbortRequested:
                return new ElementAborting();
            case CancelRequested:
                return new ElementCancelling();
            case PauseRequested:
                return new ElementPausing();
            // An activate request reverses the deactivation partway, going straight to
            // ElementActivating instead of passing through ElementInactive.
            case ActivateRequested:
                return new ElementActivating();
            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        ElementEventHandler element = (ElementEventHandler) stateContext.getContext();
        // DeactivateFinished and a repeated DeactivateRequested run no callback; transition also
        // keeps the state for the repeated request.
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
            case ActivateRequested:
                element.onActivateRequested(stateContext, executionContext);
                break;
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Deactivating;
    }
}
