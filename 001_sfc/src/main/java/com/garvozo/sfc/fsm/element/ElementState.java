/*
 * Common contract for element states: it specialises State to ElementEvent and adds enumValue,
 * which maps each state object to its ElementStateEnum constant.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public interface ElementState extends State<ElementEvent> {
    /**
     * By default a state is kept for every event; the terminal states rely on this.
     */
    public default State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        return stateContext.getState();
    }

    /**
     * By default action does nothing, so a state that does not override it runs no callbacks.
     */
    public default void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {}

    public ElementStateEnum enumValue();
}
