/*
 * Serializable message naming one chart instance and its new state; the peer's
 * SfcRuntimeStateProvider applies it to the matching chart, or logs a warning if that chart is
 * absent.
 */
package com.garvozo.sfc;

import java.io.Serializable;
import java.util.UUID;

public class RedundantChartStateChange implements Serializable {
    private static final long serialVersionUID = 1L;
    public final UUID chartInstanceId;
    public final ChartStateEnum newChartState;

    public RedundantChartStateChange(final UUID chartInstanceId, final ChartStateEnum newChartState) {
        this.chartInstanceId = chartInstanceId;
        this.newChartState = newChartState;
    }
}
