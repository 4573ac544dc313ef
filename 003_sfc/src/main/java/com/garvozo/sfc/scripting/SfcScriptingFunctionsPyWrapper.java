/*
 * Exposes the chart operations to Python scripts under system.sfc. Each method takes
 * script-friendly arguments, converts them, and forwards the call to the delegate supplied at
 * construction. Instance and step IDs arrive as text and are parsed with UUID.fromString, and
 * single variables are packed into a one-entry PyStringMap. Results return as text (new instance
 * IDs) or as a Dataset built from ChartInfo objects. A static block registers a bundle keyed by
 * the class's simple name and loaded from the class's own resource path.
 */
package com.garvozo.sfc.scripting;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.api.PyChartScope;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

@PythonBuiltinLib(mountPath = "system.sfc", scope = "A")
public class SfcScriptingFunctionsPyWrapper {
    static {
        // Initialize the scripting documentation function information
        BundleUtil.get().addBundle(
                SfcScriptingFunctionsPyWrapper.class.getSimpleName(),
                SfcScriptingFunctionsPyWrapper.class.getClassLoader(),
                SfcScriptingFunctionsPyWrapper.class.getName().replace('.', '/')
        );
    }

    /**
     * Holds the only state in this class; every script call ends in a call on it.
     */
    private final SfcScriptingFunctions delegate;

    public SfcScriptingFunctionsPyWrapper(SfcScriptingFunctions delegate) {
        this.delegate = delegate;
    }

    /** The user a scope's wrapper names as the caller; none here. */
    protected String getUsername() {
        return null;
    }

    // Using @NoHint here so that this method is still accessible in a script library, but won't appear in
    // the docs.
    @NoHint
    public String startChart(@ScriptArg("chartPath") String chartPath,
                             @ScriptArg("parameters") Map<String, Object> parameters) throws Exception {
        // Returns the UUID as text so a script can pass it straight back to cancelChart or the
        // other instance methods, which parse it again.
        return delegate.startChart(chartPath, parameters).toString();
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public String startChart(@ScriptArg("projectName") String projectName,
                             @ScriptArg("chartPath") String chartPath,
                             @ScriptArg("parameters") Map<String, Object> parameters) throws Exception {
        return delegate.startChart(projectName, chartPath, parameters).toString();
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public Dataset getRunningCharts() throws Exception {
        List<ChartInfo> charts = delegate.getRunningCharts();
        return buildChartDataset(charts);
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public Dataset getRunningCharts(@ScriptArg("chartPath") String chartPath) throws Exception {
        List<ChartInfo> charts = delegate.getRunningCharts(chartPath);
        return buildChartDataset(charts);
    }

    /**
     * Builds a seven-column dataset with one row per ChartInfo, in list order. An empty list still
     * yields a dataset with all columns defined. The resource ID is not one of the columns.
     */
    private Dataset buildChartDataset(List<ChartInfo> charts) {
        DatasetBuilder builder = DatasetBuilder.newBuilder()
                .colNames("instanceId", "chartPath", "startDate", "startedBy", "chartState", "keyParamName",
                        "keyParamValue")
                .colTypes(String.class, String.class, Date.class, String.class, ChartStateEnum.class, String.class,
                        Object.class);
        for (ChartInfo info : charts) {
            // Values must follow the colNames order. The instance ID is turned to text to match
            // its String column, and an absent key name or value becomes a null cell.
            builder.addRow(
                    info.getInstanceId().toString(),
                    info.getChartPath(),
                    info.getStartDate(),
                    info.getStartedBy(),
                    info.getChartState(),
                    info.getKeyParamName().orElse(null),
                    info.getKeyParamValue().orElse(null)
            );
        }
        return builder.build();
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void cancelChart(@ScriptArg("instanceId") String instanceId) throws Exception {
        // Text not in UUID form makes UUID.fromString throw before the delegate is reached; the
        // same holds for every method here that takes an instance or step ID.
        delegate.cancelChart(UUID.fromString(instanceId));
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void pauseChart(@ScriptArg("instanceId") String instanceId) throws Exception {
        delegate.pauseChart(UUID.fromString(instanceId));
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void resumeChart(@ScriptArg("instanceId") String instanceId) throws Exception {
        delegate.resumeChart(UUID.fromString(instanceId));
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public PyChartScope getVariables(@ScriptArg("instanceId") String instanceId) throws Exception {
        // Only getVariables rejects null or empty text up front with its own message; elsewhere
        // such input fails inside UUID.fromString instead.
        if(StringUtils.isEmpty(instanceId)) {
            throw new IllegalArgumentException("Instance ID can not be blank");
        }
        return delegate.getVariables(UUID.fromString(instanceId));
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void setVariable(@ScriptArg("instanceId") String instanceId, @ScriptArg("variableName") String variableName,
            @ScriptArg("variableValue") Object variableValue) {
        // Packing one entry and reusing setVariables sends single and bulk writes down the same
        // path. For example, setVariable(id, "count", 5) sends a map holding "count" with 5
        // converted by Py.java2py.
        PyStringMap map = new PyStringMap();
        // convert standard Java objects to PyObject objects that work with Python
        map.__setitem__(variableName, Py.java2py(variableValue));
        setVariables(instanceId, map);
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void setVariable(@ScriptArg("instanceId") String instanceId, @ScriptArg("stepId") String stepId,
            @ScriptArg("variableName") String variableName,
            @ScriptArg("variableValue") Object variableValue) {
        PyStringMap map = new PyStringMap();
        // convert standard Java objects to PyObject objects that work with Python
        map.__setitem__(variableName, Py.java2py(variableValue));
        // Same as the two-name form, but stepId is also passed through and parsed to a UUID in
        // setVariables.
        setVariables(instanceId, stepId, map);
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void setVariables(@ScriptArg("instanceId") String instanceId, @ScriptArg("variablesMap") PyObject variablesMap) {
        // The map is forwarded as received, without any conversion of its entries.
        delegate.setVariables(UUID.fromString(instanceId), variablesMap);
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void setVariables(@ScriptArg("instanceId") String instanceId, @ScriptArg("stepId") String stepId,
            @ScriptArg("variablesMap") PyObject variablesMap) {
        delegate.setVariables(UUID.fromString(instanceId), UUID.fromString(stepId), variablesMap);
    }

    @ScriptFunction(docBundlePrefix = "SfcScriptingFunctionsPyWrapper")
    public void redundantCheckpoint(@ScriptArg("instanceId") String instanceId) throws Exception {
        delegate.redundantCheckpoint(UUID.fromString(instanceId));
    }
}
