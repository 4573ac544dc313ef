/*
 * Start-up state, reached on StartRequested from ChartStopped or ChartRedundantInactive, and on a
 * start or resume from ChartInitPaused. StartFinished settles into ChartRunning without a hook.
 * Pause, stop, cancel and abort requests interrupt the start and call their hooks, and
 * RedundantInactivating moves to ChartRedundantInactive. Repeated StartRequested events are
 * ignored.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartStarting implements ChartState {

    public ChartStarting() {
    }

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            // onStartRequested is not called again here; the state that moved the chart into
            // ChartStarting already called it.
            case StartFinished:
                return new ChartRunning();

            case PauseRequested:
                return new ChartPausing();

            case StopRequested:
                return new ChartStopping();

            case CancelRequested:
                return new ChartCanceling();

            case AbortRequested:
                return new ChartAborting();

            // RedundantInactivating has no action case, so it changes state without calling any
            // hook.
            case RedundantInactivating:
                return new ChartRedundantInactive();

            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ChartEvent event, StateContext<ChartEvent> stateContext, ExecutionContext executionContext) {
        ChartEventHandler eventHandler = (ChartEventHandler) stateContext.getContext();
        // PauseRequested changes the state to Pausing and calls onPauseRequested.
        switch (event) {
            case PauseRequested:
                eventHandler.onPauseRequested(stateContext);
                break;

            case CancelRequested:
                eventHandler.onCancelRequested(stateContext);
                break;

            case AbortRequested:
                eventHandler.onAbortRequested(stateContext);
                break;

            case StopRequested:
                eventHandler.onStopRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Starting;
    }
}
