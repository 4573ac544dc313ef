/*
 * Inactive state entered on RedundantInactivating from ChartStarting, ChartRunning, ChartPausing,
 * ChartPaused, ChartResuming, ChartStopping or ChartStopped. StartRequested moves to
 * ChartStarting, PauseRequested to ChartInitPaused rather than ChartPausing, CancelRequested to
 * ChartCanceling and AbortRequested to ChartAborting, each calling its matching hook.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartRedundantInactive implements ChartState {

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case StartRequested:
                return new ChartStarting();

            case PauseRequested:
                // A pause request here parks the chart in ChartInitPaused, from which a later
                // start or resume goes to ChartStarting.
                return new ChartInitPaused();

            case CancelRequested:
                return new ChartCanceling();

            case AbortRequested:
                return new ChartAborting();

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

            case PauseRequested:
                chart.onPauseRequested(stateContext);
                break;

            case CancelRequested:
                chart.onCancelRequested(stateContext);
                // As in ChartInitPaused, cancelling from here completes the completion future with
                // null once onCancelRequested returns.
                executionContext.completionFuture().complete(null);
                break;

            case AbortRequested:
                chart.onAbortRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.RedundantInactive;
    }
}
