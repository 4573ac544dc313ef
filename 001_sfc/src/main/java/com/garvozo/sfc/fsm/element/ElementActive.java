/*
 * Steady state of a running element. It accepts abort, cancel, deactivate and pause requests, and
 * each moves to the matching in-progress state. Its action notifies the ElementEventHandler stored
 * as the state context's context of those same four requests.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementActive implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case AbortRequested:
                return new ElementAborting();
            case CancelRequested:
                return new ElementCancelling();
            case DeactivateRequested:
                return new ElementDeactivating();
            case PauseRequested:
                return new ElementPausing();
            default:
                // ActivateRequested, ResumeRequested and every Finished event are ignored here:
                // the current state is returned unchanged.
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        ElementEventHandler element = (ElementEventHandler) stateContext.getContext();
        // Only the four events that change the state trigger a callback; all other events run
        // nothing.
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
        return ElementStateEnum.Active;
    }
}
