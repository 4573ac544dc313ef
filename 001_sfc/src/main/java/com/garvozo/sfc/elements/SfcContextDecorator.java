/*
 * A gateway context decorator that answers script manager requests with the chart's own script
 * manager. The parallel block passes it when connecting its cancel expression.
 */
package com.garvozo.sfc.elements;

import com.garvozo.ignition.common.model.CommonContextDecorator;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.sfc.api.ChartContext;

public class SfcContextDecorator extends CommonContextDecorator {
    private final ChartContext chartContext;

    public SfcContextDecorator(ChartContext chartContext) {
        super(chartContext.getGatewayContext());
        this.chartContext = chartContext;
    }

    public ScriptManager getScriptManager() {
        return chartContext.getScriptManager();
    }
}
