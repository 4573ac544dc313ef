/*
 * In-progress pause, reached from ChartRunning, ChartStarting or ChartResuming on PauseRequested.
 * PauseFinished settles into ChartPaused. Abort, cancel, resume and stop requests interrupt the
 * pause and call their hooks, and RedundantInactivating moves to ChartRedundantInactive without a
 * hook.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartPausing implements ChartState {

    public ChartPausing() {
    }

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            // PauseFinished calls no hook, since action has no case for it.
            case PauseFinished:
                return new ChartPaused();

            case AbortRequested:
                return new ChartAborting();

            case CancelRequested:
                return new ChartCanceling();

            // A resume during the pause goes straight to ChartResuming without waiting for
            // PauseFinished.
            case ResumeRequested:
                return new ChartResuming();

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
        // Each case here matches a transition case above that leaves this state, and the hook runs
        // after that transition has been stored.
        switch (event) {
            case AbortRequested:
                contextListener.onAbortRequested(stateContext);
                break;

            case CancelRequested:
                contextListener.onCancelRequested(stateContext);
                break;

            case ResumeRequested:
                contextListener.onResumeRequested(stateContext);
                break;

            case StopRequested:
                contextListener.onStopRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Pausing;
    }
}
