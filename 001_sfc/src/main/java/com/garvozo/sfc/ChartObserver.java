package com.garvozo.sfc;

import com.garvozo.sfc.api.ChartContext;

import java.util.UUID;

/**
 * Told of the lifecycle of chart instances: before a chart starts, and each change of a chart's
 * or one of its elements' state.
 */
public interface ChartObserver {

    /**
     * Gets the context of the chart about to start; the other calls identify that instance by its
     * instance id.
     */
    void onBeforeChartStart(ChartContext chartContext);

    /**
     * previousState is the state left and currentState the one entered.
     */
    void onChartStateChange(UUID instanceId, ChartStateEnum previousState, ChartStateEnum currentState);

    void onElementStateChange(UUID instanceId, UUID elementId, ElementStateEnum previousState, ElementStateEnum currentState);
}
