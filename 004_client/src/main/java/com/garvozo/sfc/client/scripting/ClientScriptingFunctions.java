/*
 * Client-side implementation of the chart scripting functions that does no work locally. Each call
 * is forwarded through an RPC proxy created for the module id "com.garvozo.sfc", and most calls
 * first write a debug log line. Results and exceptions come back from the proxy unchanged, so
 * behaviour on unknown ids or paths is whatever the remote call returns or throws.
 */
package com.garvozo.sfc.client.scripting;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.scripting.SfcScriptingFunctions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientScriptingFunctions implements SfcScriptingFunctions {
    private final Logger logger = LoggerFactory.getLogger("sfc.ClientSfcFunctions");

    /**
     * Proxy implementing the same interface, so every method below is a one-line delegation to the
     * same-named method on it.
     */
    private final SfcScriptingFunctions rpc;

    public ClientScriptingFunctions() {
        // The proxy is built once per instance here, and all later calls on this object share it.
        rpc = ModuleRPCFactory.create("com.garvozo.sfc",
            SfcScriptingFunctions.class);
    }

    @Override
    public UUID startChart(String chartPath, Map<String, Object> parameters) throws Exception {
        // Unlike the other methods, this overload logs nothing and carries no project name; the
        // arguments go to the proxy as given.
        return rpc.startChart(chartPath, parameters);
    }

    @Override
    public UUID startChart(String projectName, String chartPath, Map<String, Object> parameters) throws Exception {
        logger.debug("startChart(projectName={}, chartPath={})", projectName, chartPath);
        return rpc.startChart(projectName, chartPath, parameters);
    }

    @Override
    public void cancelChart(UUID instanceId) throws Exception {
        logger.debug("cancelChart(instanceId={})", instanceId);
        rpc.cancelChart(instanceId);
    }

    @Override
    public void pauseChart(UUID instanceId) throws Exception {
        logger.debug("pauseChart(instanceId={})", instanceId);
        rpc.pauseChart(instanceId);
    }

    @Override
    public void resumeChart(UUID instanceId) throws Exception {
        logger.debug("resumeChart(instanceId={})", instanceId);
        rpc.resumeChart(instanceId);
    }

    @Override
    public void debugStep(UUID instanceId) throws Exception {
        logger.debug("debugStep(instanceId={})", instanceId);
        rpc.debugStep(instanceId);
    }

    @Override
    public void debugResume(UUID instanceId) throws Exception {
        logger.debug("debugResume(instanceId={})", instanceId);
        rpc.debugResume(instanceId);
    }

    @Override
    public List<ChartInfo> getRunningCharts() throws Exception {
        logger.debug("getRunningChartIds()");
        return rpc.getRunningCharts();
    }

    @Override
    public void setVariables(UUID instanceId, PyObject variablesMap) {
        logger.debug("setVariables(instanceId={})", instanceId);
        // The Python object is handed to the proxy with no conversion on this side. Only the ids
        // appear in the debug log, not the variable values.
        rpc.setVariables(instanceId, variablesMap);
    }

    @Override
    public void setVariables(UUID instanceId, UUID stepId, PyObject variablesMap) {
        logger.debug("setVariables(instanceId={}, stepId={})", instanceId, stepId);
        rpc.setVariables(instanceId, stepId, variablesMap);
    }
    
    @Override
    public List<ChartInfo> getRunningCharts(String chartPath) throws Exception {
        logger.debug("getRunningCharts(chartPath={})", chartPath);
        return rpc.getRunningCharts(chartPath);
    }

    @Override
    public PyChartScope getVariables(UUID instanceId) throws Exception {
        logger.debug("getVariables(instanceId={})", instanceId);
        // Returns whatever scope object the remote call yields for this instance.
        return rpc.getVariables(instanceId);
    }

    @Override
    public void redundantCheckpoint(UUID instanceId) throws Exception {
        logger.debug("redundantCheckpoint(instanceId={})", instanceId);
        rpc.redundantCheckpoint(instanceId);
    }
}
