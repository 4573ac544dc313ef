/*
 * Serves JSON status and control endpoints for running charts through a gateway route group.
 * `mountRoutes` must be called to register the five routes: a summary of every defined chart, a
 * per-chart list of instances, and cancel, pause and resume actions keyed by instance UUID.
 * Read-only routes need status access, while state-changing routes need both status and config
 * access. Every handler reads or acts through the `ChartManager` singleton, and the class keeps no
 * state beyond the route group.
 */
package com.garvozo.sfc.web;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartStatusRoutes {
    /**
     * Group the routes are mounted on; it is supplied by the caller and only used inside
     * `mountRoutes`.
     */
    private final RouteGroup routes;

    public ChartStatusRoutes(RouteGroup group) {
        this.routes = group;
    }

    /**
     * No endpoint is served until this runs, because each route is built and then registered on
     * the group by `mount()`.
     */
    public void mountRoutes() {
        routes.newRoute("/charts/status")
                .handler(this::getChartStatus)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // The chart path is URL-decoded so that a folder path can travel in one path segment:
        // "a%2Fb" becomes "a/b". Note that `URLDecoder` also turns '+' into a space.
        routes.newRoute("/charts/:projectName/:chartPath")
                .handler((request, response) -> getChartDetail(request, response,
                        request.getParameter("projectName"),
                        URLDecoder.decode(request.getParameter("chartPath"), "UTF-8")))
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // Routes that change a chart's state need both status and config access
        routes.newRoute("/charts/:uuid")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> cancelChart(req, res, req.getParameter("uuid")))
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/charts/:uuid/pause")
                .method(HttpMethod.POST)
                .handler((req, res) -> pauseChart(req, res, req.getParameter("uuid")))
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/charts/:uuid/resume")
                .method(HttpMethod.POST)
                .handler((req, res) -> resumeChart(req, res, req.getParameter("uuid")))
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION))
                .mount();
    }

    /**
     * Builds the summary by walking the definitions map and asking the manager for the instances
     * of each resource id.
     */
    private JSONObject getChartStatus(final RequestContext requestContext, final HttpServletResponse response)
            throws JSONException {
        ChartManager chartManager = ChartManager.get();

        int runningCount = 0;

        JSONArray chartJsonArray = new JSONArray();
        Map<ProjectResourceId, ChartDefinition> chartDefinitions = chartManager.getChartDefinitions();
        for (ProjectResourceId id : chartDefinitions.keySet()) {
            List<ChartInstance> chartInstances = chartManager.getInstancesForId(id);

            // Counts charts that have at least one instance, not instances: one chart with three
            // instances adds 1 here and 3 to its own "count".
            if (!chartInstances.isEmpty()) runningCount++;

            JSONObject chartInfo = new JSONObject();
            chartInfo.put("project", id.getProjectName());
            chartInfo.put("path", id.getFolderPath());
            chartInfo.put("count", chartInstances.size());

            // A key mapped to a null definition is logged and left out of "charts", but it is
            // still counted in "definedCount" and may be counted in "runningCount". So the array
            // can be shorter than "definedCount".
            ChartDefinition chartDefinition = chartDefinitions.get(id);
            if (chartDefinition != null) {
                chartInfo.put("executionMode", chartDefinition.getExecutionMode());
                chartJsonArray.put(chartInfo);
            } else {
                LoggerEx.newBuilder().build("sfc.ChartStatusRoutes")
                        .warnf("Chart %s/%s has null chart definition.", id.getProjectName(), id.getFolderPath());
            }
        }

        JSONObject json = new JSONObject();
        // Based only on the definitions map, so "hasCharts" can be true while "runningCount" is 0.
        json.put("hasCharts", !chartDefinitions.isEmpty());
        json.put("definedCount", chartDefinitions.size());
        json.put("runningCount", runningCount);
        json.put("charts", chartJsonArray);

        return json;
    }

    /**
     * Lists the live instances of one chart, reading each instance's state and its Python chart
     * scope for parent and active steps.
     */
    public JSONObject getChartDetail(final RequestContext requestContext, final HttpServletResponse httpServletResponse,
                                     final String projectName, final String chartPath) throws JSONException {
        ChartManager chartManager = ChartManager.get();

        // Rebuilds the lookup key from the project name, the chart resource type and the
        // already-decoded path. The path must match exactly the form the manager stores.
        ProjectResourceId id = new ProjectResourceId(projectName, ChartUIModel.RESOURCE_TYPE, chartPath);
        List<ChartInstance> instances = chartManager.getInstancesForId(id);

        JSONArray jsonArray = new JSONArray();

        for (ChartInstance instance : instances) {
            JSONObject instanceJson = new JSONObject();
            // "startDate" is written as the `getTime()` value and is left out entirely when the
            // instance has no start date.
            if (instance.getStartDate() != null)
                instanceJson.put("startDate", instance.getStartDate().getTime());
            instanceJson.put("startedBy", instance.getStartedBy());
            instanceJson.put("chartState", instance.getChartState());
            // The three capability flags are derived from the current chart state at request time,
            // so they match the "chartState" value sent alongside them.
            instanceJson.put("canCancel", instance.getChartState().canBeCancelled());
            instanceJson.put("canPause", instance.getChartState().canBePaused());
            instanceJson.put("canResume", instance.getChartState().canBeResumed());

            instanceJson.put("message", instance.getAbortMessage());
            instanceJson.put("uuid", instance.getInstanceId().toString());

            PyChartScope chartScope = instance.getChartScope();

            // Defaults to an empty string when the scope has no "parent" entry, so "parent" is
            // always present in the instance JSON.
            String parentName = "";
            PyChartScope parentScope = (PyChartScope) chartScope.get("parent");
            if (parentScope != null) parentName = parentScope.get("chartPath").toString();

            instanceJson.put("parent", parentName!=null?parentName:"");

            // "steps" is added only when the scope has "activeSteps". Each value must be a
            // `PyChartScope`, and only its "name" entry is collected.
            PyChartScope steps = (PyChartScope) chartScope.get("activeSteps");
            if (steps != null) {
                JSONArray stepArray = new JSONArray();
                instanceJson.put("steps", stepArray);

                for (Object value : steps.values()) {
                    PyChartScope step = (PyChartScope) value;

                    stepArray.put(step.get("name"));
                }
            }

            jsonArray.put(instanceJson);
        }

        // Echoes the project and decoded path as received, even when no instances were found and
        // "instances" is empty.
        JSONObject json = new JSONObject();
        json.put("project", projectName);
        json.put("path", chartPath);
        json.put("instances", jsonArray);

        return json;
    }

    /**
     * `UUID.fromString` throws on a malformed id, so no success JSON is built in that case. On
     * success, "success" is the string "true", not a boolean.
     */
    public JSONObject cancelChart(final RequestContext requestContext, final HttpServletResponse httpServletResponse,
                                  final String uuid) throws JSONException {

        JSONObject json = new JSONObject();

        ChartManager chartManager = ChartManager.get();
        chartManager.cancelChart(UUID.fromString(uuid));

        json.put("success", "true");

        return json;

    }

    /**
     * Same shape as `cancelChart`: parse the UUID, delegate to the manager, then report the string
     * "true".
     */
    public JSONObject pauseChart(final RequestContext requestContext, final HttpServletResponse httpServletResponse,
                                  final String uuid) throws JSONException {

        JSONObject json = new JSONObject();

        ChartManager chartManager = ChartManager.get();
        chartManager.pauseChart(UUID.fromString(uuid));

        json.put("success", "true");

        return json;

    }

    /**
     * Mirrors `pauseChart`, delegating to the manager's resume. Whether the state allows it is
     * left to the manager.
     */
    public JSONObject resumeChart(final RequestContext requestContext, final HttpServletResponse httpServletResponse,
                                  final String uuid) throws JSONException {

        JSONObject json = new JSONObject();

        ChartManager chartManager = ChartManager.get();
        chartManager.resumeChart(UUID.fromString(uuid));

        json.put("success", "true");

        return json;

    }
}
