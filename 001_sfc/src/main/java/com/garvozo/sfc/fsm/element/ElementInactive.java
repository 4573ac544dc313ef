/*
 * Idle state of an element. It accepts only ActivateRequested, which moves to ElementActivating,
 * and AbortRequested, which moves to ElementAborting. Its action forwards exactly those two
 * requests to the ElementEventHandler context.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementInactive implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case AbortRequested:
                return new ElementAborting();
            case ActivateRequested:
                return new ElementActivating();
            // Cancel, pause, resume and deactivate requests are ignored while inactive: the state
            // is kept and no callback runs.
            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        ElementEventHandler element = (ElementEventHandler) stateContext.getContext();
        switch (event) {
            case AbortRequested:
                element.onAbortRequested(stateContext, executionContext);
                break;
            case ActivateRequested:
                element.onActivateRequested(stateContext, executionContext);
                break;
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Inactive;
    }
}
