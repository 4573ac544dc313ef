/*
 * Waits for AbortFinished, which moves to ChartAborted; every other event keeps this state, and
 * the inherited no-op action calls no handler.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartAborting implements ChartState {
    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case AbortFinished:
                return new ChartAborted();

            // Repeated abort requests land here too.
            default:
                return stateContext.getState();
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Aborting;
    }
}
