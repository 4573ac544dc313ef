/*
 * Waits for CancelFinished, which moves to ChartCanceled without a handler call. An AbortRequested
 * instead moves to ChartAborting and calls onAbortRequested, and other events keep this state.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartCanceling implements ChartState {

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case CancelFinished:
                return new ChartCanceled();

            case AbortRequested:
                return new ChartAborting();

            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ChartEvent event, StateContext<ChartEvent> stateContext, ExecutionContext executionContext) {
        // The state machine's context object must implement ChartEventHandler, or this cast fails
        // with a ClassCastException.
        ChartEventHandler contextListener = (ChartEventHandler) stateContext.getContext();
        switch (event) {
            // Only the abort case has a hook; CancelFinished runs after the transition with
            // nothing to call.
            case AbortRequested:
                contextListener.onAbortRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Canceling;
    }
}
