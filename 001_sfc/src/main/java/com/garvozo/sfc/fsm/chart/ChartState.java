/*
 * Base type for chart states: by default every event keeps the current state and the action does
 * nothing, and enumValue narrows to ChartStateEnum.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public interface ChartState extends State<ChartEvent> {

    @Override
    default State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> context) {
        return context.getState();
    }

    @Override
    default void action(ChartEvent event, StateContext<ChartEvent> context, ExecutionContext executionContext) {

    }

    @Override
    ChartStateEnum enumValue();
}
