/*
 * In-progress stop, reached on StopRequested from the starting, running, pausing, paused and
 * resuming states. StopFinished settles into ChartStopped and RedundantInactivating into
 * ChartRedundantInactive, neither calling a hook. AbortRequested moves to ChartAborting and calls
 * onAbortRequested. Pause, cancel and resume requests are ignored while stopping.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartStopping implements ChartState {

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case StopFinished:
                return new ChartStopped();

            case AbortRequested:
                return new ChartAborting();

            case RedundantInactivating:
                return new ChartRedundantInactive();

            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ChartEvent event, StateContext<ChartEvent> stateContext, ExecutionContext executionContext) {
        ChartEventHandler handler = (ChartEventHandler) stateContext.getContext();
        // Abort is the only event with a hook while stopping.
        switch (event) {
            case AbortRequested:
                handler.onAbortRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Stopping;
    }
}
