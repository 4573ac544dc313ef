package com.garvozo.sfc.fsm;

import com.garvozo.sfc.ExecutionContext;

/**
 * One state of a state machine driven by events of type E; implementations decide both the next
 * state and the side effects.
 */
public interface State<E> {

    /**
     * Given this current State and an event, return a new State to transition to, or return the current state to
     * prevent any transition.
     *
     * @param event   The event that triggered a calculation on the State Machine.
     * @param context The context of the State Machine.
     * @return A new State to transition to.
     */
    State<E> transition(E event, StateContext<E> context);

    /**
     * Given this current State and an event, perform any tasks that need to be done on this State.
     *
     * @param event   The event that triggered a calculation on the State Machine.
     * @param context The context of the State Machine.
     * @param executionContext The context of the Chart being operated on.
     */
    void action(E event, StateContext<E> context, ExecutionContext executionContext);

    /**
     * Each subclass of {@link State} must define this method to provide a generic Enum representation of that State.
     *
     * @return An Enum of some ilk that represents the given State
     */
    Enum<?> enumValue();
}
