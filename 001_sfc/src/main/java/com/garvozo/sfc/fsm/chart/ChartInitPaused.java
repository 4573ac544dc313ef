/*
 * State entered from ChartStopped on InitPaused or from ChartRedundantInactive on PauseRequested.
 * StartRequested or ResumeRequested both move to ChartStarting and call onStartRequested, while
 * CancelRequested moves to ChartCanceling.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartInitPaused implements ChartState {

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> state) {
        switch (event) {
            case StartRequested:
            // A resume request here is handled exactly like a start request, in both transition
            // and action.
            case ResumeRequested:
                return new ChartStarting();

            case CancelRequested:
                return new ChartCanceling();

            default:
                return state.getState();
        }
    }

    @Override
    public void action(ChartEvent event, StateContext<ChartEvent> state, ExecutionContext executionContext) {
        ChartEventHandler eventHandler = (ChartEventHandler) state.getContext();
        switch (event) {
            case StartRequested:
            case ResumeRequested:
                eventHandler.onStartRequested(state);
                break;

            case CancelRequested:
                eventHandler.onCancelRequested(state);
                // The completion future is completed with null right after onCancelRequested
                // returns, while the machine already holds ChartCanceling.
                executionContext.completionFuture().complete(null);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.InitPaused;
    }
}
