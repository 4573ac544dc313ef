/*
 * In-progress resume, reached from ChartPaused or ChartPausing on ResumeRequested. ResumeFinished
 * settles into ChartRunning with no hook call. Abort, cancel, pause and stop requests redirect the
 * chart and call their hooks, and RedundantInactivating moves to ChartRedundantInactive silently.
 * A second ResumeRequested is ignored.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartResuming implements ChartState {

    public ChartResuming() {
    }

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case ResumeFinished:
                return new ChartRunning();

            case AbortRequested:
                return new ChartAborting();

            case CancelRequested:
                return new ChartCanceling();

            // Pausing mid-resume restarts the pause cycle through ChartPausing rather than jumping
            // back to ChartPaused.
            case PauseRequested:
                return new ChartPausing();

            case StopRequested:
                return new ChartStopping();

            case RedundantInactivating:
                return new ChartRedundantInactive();

            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ChartEvent event, StateContext<ChartEvent> stateContext, ExecutionContext executionContext) {
        ChartEventHandler contextListener = (ChartEventHandler) stateContext.getContext();
        // There is no ResumeRequested case: onResumeRequested was already called by the state that
        // moved the chart here.
        switch (event) {
            case AbortRequested:
                contextListener.onAbortRequested(stateContext);
                break;

            case CancelRequested:
                contextListener.onCancelRequested(stateContext);
                break;

            case PauseRequested:
                contextListener.onPauseRequested(stateContext);
                break;

            case StopRequested:
                contextListener.onStopRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Resuming;
    }
}
