/*
 * Waits for an abort to complete: only AbortFinished moves on, to ElementAborted, and the
 * inherited action runs no callback while aborting.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementAborting implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case AbortFinished:
                return new ElementAborted();
            default:
                // Any other event, including a repeated AbortRequested or a CancelRequested, keeps
                // the current state.
                return stateContext.getState();
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Aborting;
    }
}
