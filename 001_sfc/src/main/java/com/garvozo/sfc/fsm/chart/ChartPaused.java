/*
 * Settled paused state, reached from ChartPausing on PauseFinished. Resume, abort, cancel and stop
 * requests move to the matching in-progress state and call the matching handler hook.
 * RedundantInactivating moves to ChartRedundantInactive with no hook call. Any other event,
 * including a second PauseRequested, leaves the state unchanged.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartPaused implements ChartState {

    public ChartPaused() {
    }

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            // Resuming goes through ChartResuming, which needs a later ResumeFinished to reach
            // ChartRunning.
            case ResumeRequested:
                return new ChartResuming();

            case AbortRequested:
                return new ChartAborting();

            case CancelRequested:
                return new ChartCanceling();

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
        // This runs from the execution queue. By the time a hook runs, the stored state is already
        // the successor chosen by transition, or a later one.
        switch (event) {
            case ResumeRequested:
                contextListener.onResumeRequested(stateContext);
                break;

            case AbortRequested:
                contextListener.onAbortRequested(stateContext);
                break;

            case CancelRequested:
                contextListener.onCancelRequested(stateContext);
                break;

            case StopRequested:
                contextListener.onStopRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Paused;
    }
}
