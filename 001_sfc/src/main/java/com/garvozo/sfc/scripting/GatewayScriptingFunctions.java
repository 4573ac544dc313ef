package com.garvozo.sfc.scripting;

import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.api.PyChartScope;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.python.core.PyObject;

/**
 * GatewayScriptingFunctions allows definition of chart functions callable in scripts created
 * on Ignition Gateway.
 */
public class GatewayScriptingFunctions implements SfcScriptingFunctions {

    private final ChartManager chartManager;

    public GatewayScriptingFunctions(ChartManager chartManager) {
        this.chartManager = chartManager;
    }

    @Override
    public UUID startChart(String chartPath, Map<String, Object> parameters) throws Exception {
        // Charts started without a project name run under the "global" project, and every start
        // from this class is attributed to the user "system".
        return chartManager.startChart("global", chartPath, parameters, "system");
    }

    @Override
    public UUID startChart(String projectName, String chartPath, Map<String, Object> parameters) throws Exception {
        // Gateway scripts have no calling user, so the start is always attributed to "system"
        // whatever project is named.
        return chartManager.startChart(projectName, chartPath, parameters, "system");
    }

    @Override
    public void cancelChart(UUID instanceId) throws Exception {
        chartManager.cancelChart(instanceId);
    }

    @Override
    public void pauseChart(UUID instanceId) throws Exception {
        chartManager.pauseChart(instanceId);
    }

    @Override
    public void resumeChart(UUID instanceId) throws Exception {
        chartManager.resumeChart(instanceId);
    }

    @Override
    public void debugStep(UUID instanceId) throws Exception {
        chartManager.debugStep(instanceId);
    }

    @Override
    public void debugResume(UUID instanceId) throws Exception {
        chartManager.debugResume(instanceId);
    }

    @Override
    public List<ChartInfo> getRunningCharts() throws Exception {
        return chartManager.getRunningCharts();
    }

    @Override
    public void setVariables(UUID instanceId, PyObject variablesMap) {
        chartManager.setVariables(instanceId, variablesMap);
    }

    @Override
    public void setVariables(UUID instanceId, UUID stepId, PyObject variablesMap) {
        chartManager.setVariables(instanceId, stepId, variablesMap);
    }

    @Override
    public List<ChartInfo> getRunningCharts(String chartPath) throws Exception {
        return chartManager.getRunningCharts(chartPath);
    }

    /**
     * Get the current variable scope of a running chart
     *
     * @param instanceId the chart to retrieve the variable scope for
     * @return the current variable scope, or null if none is available
     * @throws Exception
     */
    public PyChartScope getVariables(UUID instanceId) throws Exception {
        // An empty optional from the chart manager becomes null, which is what script callers
        // receive when the instance has no scope.
        return chartManager.getChartScope(instanceId).orElse(null);
    }

    /**
     * Initiate a redundant checkpoint of a chart
     * @param instanceId the chart to checkpoint
     * @throws Exception
     */
    public void redundantCheckpoint(UUID instanceId) throws Exception {
        // Delegates straight to the chart manager; no check is made here that the instance exists.
        chartManager.redundantCheckpoint(instanceId);
    }

}
