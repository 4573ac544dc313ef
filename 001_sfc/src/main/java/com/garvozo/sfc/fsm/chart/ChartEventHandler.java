/*
 * Hooks that the chart states call from their actions, on the context object cast to this type.
 * Each default does nothing, so an implementer overrides only the requests it reacts to.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.fsm.StateContext;

public interface ChartEventHandler {
    default void onStartRequested(StateContext<ChartEvent> context) {
    }

    default void onStopRequested(StateContext<ChartEvent> context) {
    }

    default void onPauseRequested(StateContext<ChartEvent> context) {
    }

    default void onResumeRequested(StateContext<ChartEvent> context) {
    }

    default void onCancelRequested(StateContext<ChartEvent> context) {
    }

    default void onAbortRequested(StateContext<ChartEvent> context) {
    }

    default void onInitPauseRequested(StateContext<ChartEvent> context) {
    }
}
