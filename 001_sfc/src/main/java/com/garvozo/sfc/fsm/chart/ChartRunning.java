/*
 * Steady running state, reached from ChartStarting on StartFinished or from ChartResuming on
 * ResumeFinished. Pause, stop, cancel and abort requests move to the matching in-progress state
 * and call the matching hook. RedundantInactivating moves to ChartRedundantInactive with no hook.
 * StartRequested, ResumeRequested and all Finished events are ignored here.
 */
package com.garvozo.sfc.fsm.chart;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ChartRunning implements ChartState {

    public ChartRunning() {
    }

    @Override
    public State<ChartEvent> transition(ChartEvent event, StateContext<ChartEvent> stateContext) {
        switch (event) {
            case PauseRequested:
                // Pause goes through ChartPausing; the chart counts as paused only after a
                // PauseFinished.
                return new ChartPausing();

            case StopRequested:
                return new ChartStopping();

            case RedundantInactivating:
                return new ChartRedundantInactive();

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
        ChartEventHandler eventHandler = (ChartEventHandler) stateContext.getContext();
        // Called with the event that left this state. For example, a PauseRequested leaves the
        // machine in ChartPausing before onPauseRequested runs from the queue.
        switch (event) {
            case PauseRequested:
                eventHandler.onPauseRequested(stateContext);
                break;

            case StopRequested:
                eventHandler.onStopRequested(stateContext);
                break;

            case CancelRequested:
                eventHandler.onCancelRequested(stateContext);
                break;

            case AbortRequested:
                eventHandler.onAbortRequested(stateContext);
                break;
        }
    }

    @Override
    public ChartStateEnum enumValue() {
        return ChartStateEnum.Running;
    }
}
