/*
 * Declares the chart operations that the Python wrapper forwards to: starting a chart by path,
 * acting on one instance by its UUID, listing running charts as ChartInfo, and reading or writing
 * chart variables. The wrapper parses script strings into UUIDs before it calls these. Unlike the
 * others, the setVariables forms declare no checked exception.
 */
package com.garvozo.sfc.scripting;

import com.garvozo.sfc.api.PyChartScope;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.python.core.PyObject;

public interface SfcScriptingFunctions {
    /**
     * This form takes no project name; the wrapper keeps it callable from scripts but leaves it
     * out of the docs.
     */
    @Deprecated
    UUID startChart(String chartPath, Map<String, Object> parameters) throws Exception;

    UUID startChart(String projectName, String chartPath, Map<String, Object> parameters) throws Exception;

    void cancelChart(UUID instanceId) throws Exception;

    void pauseChart(UUID instanceId) throws Exception;

    void resumeChart(UUID instanceId) throws Exception;

    void debugStep(UUID instanceId) throws Exception;

    void debugResume(UUID instanceId) throws Exception;

    List<ChartInfo> getRunningCharts() throws Exception;

    List<ChartInfo> getRunningCharts(String chartPath) throws Exception;

    void setVariables(UUID instanceId, PyObject variablesMap);

    void setVariables(UUID instanceId, UUID stepId, PyObject variablesMap);

    PyChartScope getVariables(UUID instanceId) throws Exception;

    void redundantCheckpoint(UUID instanceId) throws Exception;
}
