/*
 * Pairs a chart snapshot with the chart state reported by the sending node, so both travel to the
 * redundant peer as one serializable unit.
 */
package com.garvozo.sfc;

import java.io.Serializable;

public class RedundantChart implements Serializable {
    private static final long serialVersionUID = 1L;
    public final PersistedChart persistedChart;
    public final ChartStateEnum nodeChartState;

    public RedundantChart(PersistedChart persistedChart, ChartStateEnum currentChartState) {
        this.persistedChart = persistedChart;
        this.nodeChartState = currentChartState;
    }
}
