/*
 * Idle state after ChartStopping receives StopFinished. StartRequested moves to ChartStarting and
 * calls onStartRequested. RedundantInactivating and InitPaused move to ChartRedundantInactive and
 * ChartInitPaused without any hook, and other events are ignored.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartStopped implements ChartState {

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case StartRequested:
                return new ChartStarting();

            case RedundantInactivating:
                return new ChartRedundantInactive();

            // InitPaused is accepted only here, so an init-pause can be applied only from the
            // stopped state.
            case InitPaused:
                return new ChartInitPaused();

            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ChartEvent event, StateContext<ChartEvent> stateContext, ExecutionContext executionContext) {
        ChartEventHandler chart = (ChartEventHandler) stateContext.getContext();
        switch (event) {
            case StartRequested:
                chart.onStartRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Stopped;
    }
}
