/*
 * Declares what callers use to run charts. Each startChart returns an instance id, and the cancel,
 * pause, resume, debug and setVariables calls take that id to address one instance. Step
 * factories, scope locators and observers are each added and removed by passing the same object to
 * the matching pair of calls.
 */
package com.garvozo.sfc.api;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.sfc.ChartObserver;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.scripting.ChartInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.python.core.PyObject;

/**
 * The SFC module's gateway service: starts and steers charts, and takes the step factories, scope
 * locators and chart observers of other modules.
 */
public interface ChartManagerService {

    UUID startChart(String projectName, String chartPath, Map<String, Object> parameters, String user) throws Exception;

    /**
     * Same as the first overload, plus the context of an already running chart that the new one is
     * started under.
     */
    UUID startChart(String projectName, String chartPath, Map<String, Object> parameters, String user,
                    ChartContext parentContext) throws Exception;

    void cancelChart(UUID instanceId);

    void pauseChart(UUID instanceId);

    void resumeChart(UUID instanceId);

    /**
     * debugStep and debugResume tell an instance that is blocked in ChartContext.debug to take one
     * step or to resume.
     */
    void debugStep(UUID instanceId);

    void debugResume(UUID instanceId);

    void addChartObserver(ChartObserver observer);

    void removeChartObserver(ChartObserver observer);

    void setVariables(UUID instanceId, PyObject variableMap);

    /**
     * This overload targets the scope of one step, named by its id, rather than the chart scope.
     */
    void setVariables(UUID instanceId, UUID stepId, PyObject variableMap);

    List<ChartInfo> getRunningCharts();

    List<ChartInfo> getRunningCharts(String chartPath);

    Map<ProjectResourceId, ChartDefinition> getChartDefinitions();

    List<? extends ChartContext> getInstancesForId(ProjectResourceId id);

    void register(StepFactory factory);

    void unregister(StepFactory factory);

    void registerScopeLocator(ScopeLocator locator);

    void unregisterScopeLocator(ScopeLocator locator);
}
