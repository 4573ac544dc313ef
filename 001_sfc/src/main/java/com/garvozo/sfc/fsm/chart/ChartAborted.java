/*
 * Final aborted state: transition always returns the current state and the inherited action does
 * nothing, so every event is ignored.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartAborted implements ChartState {
    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        return stateContext.getState();
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Aborted;
    }
}
