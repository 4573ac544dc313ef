/*
 * Callbacks the element states invoke from their action when they accept a request. The object
 * stored as the state context's context must implement this interface. Each callback receives both
 * the state context and the execution context, and there is no callback for any Finished event.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.StateContext;

public interface ElementEventHandler {
    public void onAbortRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext);

    public void onCancelRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext);

    public void onActivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext);

    public void onDeactivateRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext);

    public void onPauseRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext);

    public void onResumeRequested(StateContext<ElementEvent> stateContext, ExecutionContext executionContext);
}
