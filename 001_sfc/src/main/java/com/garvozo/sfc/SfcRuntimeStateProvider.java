/*
 * Exchanges chart runtime state with the redundant peer gateway through the gateway's
 * RuntimeStateProvider interface. getFullState ships every RedundantChart that the ChartManager
 * reports, and setFullState hands a received list back to the manager. updateState dispatches
 * incoming messages: a bare list is treated as full state; otherwise the payload may be a new
 * chart snapshot, a chart state change or a chart scope update, and each is applied to the
 * matching ChartInstance.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;
import com.garvozo.sfc.web.RedundantChartScope;

import java.io.Serializable;
import java.util.List;

public class SfcRuntimeStateProvider implements RuntimeStateProvider {
    /**
     * The provider identifies itself by ChartManager's class name rather than its own.
     */
    public static final String ID = ChartManager.class.getName();

    private static final LoggerEx logger = LoggerEx.newBuilder().build(SfcRuntimeStateProvider.class);

    private GatewayContext context;
    private ChartManager chartManager;

    public SfcRuntimeStateProvider(final GatewayContext context, final ChartManager chartManager) {
        this.context = context;
        this.chartManager = chartManager;
    }

    public String getId() {
        return ID;
    }

    public Serializable getFullState() {
        // chartmanager has an instance of the current state
        // package that up and send to redundant peer
        List<RedundantChart> charts = chartManager.getRedundantCharts();
        logger.debug(String.format("Sending %d chart(s) to redundant peer", charts.size()));
        // The cast requires the list returned by getRedundantCharts to be a Serializable
        // implementation; any other list throws ClassCastException here.
        return (Serializable) charts;
    }

    public void setFullState(final Serializable state) {
        // state received from redundant peer
        // take the instance of the peer as state and set it
        @SuppressWarnings("unchecked")
        List<RedundantChart> receivedCharts = (List<RedundantChart>) state;
        logger.debug(String.format("Received %d chart(s) from peer", receivedCharts.size()));
        chartManager.setFullState(receivedCharts);
    }

    public void updateState(final Serializable update) {
        // updating from full state or partial depending on message received from peer
        if (update instanceof List) {
            // we are receiving the full list
            setFullState(update);
        } else if (update instanceof RuntimeStatePayload) {
            // Payloads other than the three handled types are dropped without any log entry.
            final Serializable payload = ((RuntimeStatePayload) update).getPayload();

            if (payload instanceof RedundantChart) {
                final RedundantChart rChart = (RedundantChart) payload;
                try {
                    // Failures while rebuilding the chart are logged and not rethrown, so
                    // updateState returns normally. A null instance skips the inactive marking
                    // without logging.
                    ChartInstance instance = chartManager.initPersistedChart(rChart.persistedChart);
                    if (instance != null) {
                        // The new local instance is marked inactive using the chart state that the
                        // sending node reported.
                        instance.initRedundantInactive(rChart.nodeChartState);
                    }

                } catch (Exception e) {
                    logger.error("Could not initialize chart instance received from redundant peer", e);
                }
            } else if (payload instanceof RedundantChartStateChange) {
                final RedundantChartStateChange stateChange = (RedundantChartStateChange) payload;
                ChartInstance instance = chartManager.getChart(stateChange.chartInstanceId);
                if (instance == null) {
                    logger.warn(String.format("Chart instance '%s' is not present on this redundant gateway, chart state cannot be updated", stateChange.chartInstanceId));
                } else {
                    instance.updateRedundantPeerState(stateChange.newChartState);
                }
            } else if (payload instanceof RedundantChartScope) {
                final RedundantChartScope newScope = (RedundantChartScope) payload;
                ChartInstance instance = chartManager.getChart(newScope.chartInstanceId);
                if (instance == null) {
                    logger.warn(String.format("Chart instance '%s' is not present on this redundant gateway, chart state cannot be updated", newScope.chartInstanceId));
                } else {
                    instance.updateChartFromPeer(newScope.chartScopeMap);
                }
            }
        } else {
            logger.debug("Received update from redundant peer of unknown type " + update);
        }
    }
}
