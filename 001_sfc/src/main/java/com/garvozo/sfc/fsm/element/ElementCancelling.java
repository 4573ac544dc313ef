/*
 * Waits for a cancellation to complete: CancelFinished moves to ElementCanceled, and the inherited
 * action runs no callback.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementCancelling implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case CancelFinished:
                return new ElementCanceled();
            default:
                // Other events, AbortRequested included, leave the state unchanged, so a cancel
                // that is in progress cannot become an abort.
                return stateContext.getState();
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Cancelling;
    }
}
