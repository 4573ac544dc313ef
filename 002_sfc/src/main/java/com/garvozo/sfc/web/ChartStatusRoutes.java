/*
 * Publishes chart counts, per-definition status, per-instance detail and cancel, pause and resume
 * actions as HTTP data routes on a gateway route group. The constructor only stores the group;
 * nothing is served until mountRoutes registers the six routes. Each handler calls
 * ChartManager.get() per request instead of keeping a reference. The status and detail handlers
 * return lists of records that the framework serializes with the shared Gson. The three write
 * actions share parseId, which writes a 400 or 404 error itself and returns null so the handler
 * returns no body.
 */
package com.garvozo.sfc.web;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Hidden;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.uimodel.ChartUIModel;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartStatusRoutes {
    /**
     * Route group supplied by the caller; every route in mountRoutes is built and mounted on it.
     */
    private final RouteGroup routes;

    private static final String ROUTES_API_GROUP = "SFC Module";
    /**
     * Used both to register the OpenAPI group and as each route's tag, so all six routes are
     * listed under one group.
     */
    private static final String TAG = "charts-info";

    /**
     * Shared Gson instance, used as the item serializer for both list routes and as the renderer
     * of the status list.
     */
    private static final Gson GSON = new Gson();

    public ChartStatusRoutes(RouteGroup group) {
        routes = group;
    }

    /**
     * Registers every route; until this runs the class serves nothing. Reads need READ permission,
     * the state-changing actions need WRITE, and every route is marked nocache.
     */
    public void mountRoutes() {
        routes.addOpenApiGroup(ROUTES_API_GROUP, TAG);

        // Returns a JSONObject directly, with no list handling; the schema's two property names
        // must stay in step with the keys written in getChartTotals.
        routes.newRoute("/api/v1/charts/totals")
            .handler((req, res) -> getChartTotals())
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.summary("Get chart totals")
                .description("Get the number of defined and running charts")
                .tag(TAG)
                .response(200,
                    "SFC Chart totals returned successfully",
                    "application/json",
                    SchemaUtil.builder()
                        .property("definedCount", JsonType.NUMBER, "The number of defined charts")
                        .property("runningCount", JsonType.NUMBER, "The number of running charts")
                        .build()
                )
            )
            .nocache()
            .mount();

        // The search field names match ChartStatusRecord's component names, so filtering works on
        // the serialized record fields.
        routes.newRoute("/api/v1/charts/status")
            .itemListHandler((req, res) -> getChartStatus())
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(ChartStatusRecord.class))
            .searchFields("project", "path", "executionMode", "count")
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(TAG)
                .summary("Get general chart status")
                .description("Get the status of all charts in the system")
            )
            .nocache()
            .mount();


        // The chart path is decoded before lookup, so an encoded "Folder%2FMain" becomes
        // "Folder/Main" for the ResourceId. A missing chartPath parameter makes requireNonNull
        // throw instead of looking up a null path.
        routes.newRoute("/api/v1/charts/:projectName/:chartPath")
            .itemListHandler((request, response) ->
                getChartDetail(
                    request.getParameter("projectName"),
                    // the chart path arrives URL-encoded in the route
                    URLDecoder.decode(
                        Objects.requireNonNull(
                            request.getParameter("chartPath")
                        ),
                        StandardCharsets.UTF_8
                    )
                )
            )
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(ChartDetailRecord.class))
            .searchFields("chartState", "currentSteps", "parent", "startDate", "startedBy")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(TAG)
                .summary("Get chart detail")
                .description("Get the detail of a specific chart")
            )
            .nocache()
            .mount();

        // Cancel uses DELETE while pause and resume use POST; the documented 400 and 404 responses
        // are the two errors parseId can send.
        routes.newRoute("/api/v1/charts/:uuid/cancel")
            .method(HttpMethod.DELETE)
            .handler((req, res) -> cancelChart(req, res, req.getParameter("uuid")))
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.summary("Cancel chart")
                .description("Cancel a specific chart by UUID")
                .tag(TAG)
                .pathParameter("uuid", "The chart instance UUID", JsonType.STRING)
                .response(200, "The chart was cancelled successfully")
                .response(404, "The specified chart uuid was not found")
                .response(400, "The specified chart uuid is invalid")
            )
            .nocache()
            .mount();

        // Same shape as the cancel route, but calls pauseChart through parseId.
        routes.newRoute("/api/v1/charts/:uuid/pause")
            .method(HttpMethod.POST)
            .handler((req, res) -> pauseChart(req, res, req.getParameter("uuid")))
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.summary("Pause chart")
                .description("Pause a specific chart by UUID")
                .tag(TAG)
                .pathParameter("uuid", "The chart instance UUID", JsonType.STRING)
                .response(200, "The chart was paused successfully")
                .response(404, "The specified chart uuid was not found")
                .response(400, "The specified chart uuid is invalid")
            )
            .nocache()
            .mount();

        // Same shape again, calling resumeChart once parseId accepts the id.
        routes.newRoute("/api/v1/charts/:uuid/resume")
            .method(HttpMethod.POST)
            .handler((req, res) -> resumeChart(req, res, req.getParameter("uuid")))
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.summary("Resume chart")
                .description("Resume a specific chart by UUID")
                .tag(TAG)
                .pathParameter("uuid", "The chart instance UUID", JsonType.STRING)
                .response(200, "The chart was resumed successfully")
                .response(404, "The specified chart uuid was not found")
                .response(400, "The specified chart uuid is invalid")
            )
            .nocache()
            .mount();
    }

    /**
     * definedCount is the size of the definition map and runningCount the size of the
     * running-chart collection, read in two separate calls to the manager.
     */
    private JSONObject getChartTotals() throws JSONException {
        JSONObject json = new JSONObject();
        ChartManager chartManager = ChartManager.get();
        Map<ResourceId, ChartDefinition> chartDefinitions = chartManager.getChartDefinitions();
        json.put("definedCount", chartDefinitions.size());
        json.put("runningCount", chartManager.getRunningCharts().size());
        return json;
    }

    /**
     * One row per chart definition: project and folder path come from the resource id, count is
     * the number of instances the manager returns for that id.
     */
    record ChartStatusRecord(
        String project,
        String path,
        int count,
        ChartExecutionMode executionMode
    ) {}

    /**
     * Walks the definition keys and reads each value back with get. A key mapped to null still
     * yields a row, with a null executionMode. The list is presized to the number of definitions.
     */
    private List<ChartStatusRecord> getChartStatus() {
        ChartManager chartManager = ChartManager.get();

        Map<ResourceId, ChartDefinition> chartDefinitions = chartManager.getChartDefinitions();
        List<ChartStatusRecord> charts = new ArrayList<>(chartDefinitions.size());
        for (ResourceId id: chartDefinitions.keySet()) {
            List<ChartInstance> chartInstances = chartManager.getInstancesForId(id);
            ChartDefinition chartDefinition = chartDefinitions.get(id);
            ChartStatusRecord chartStatus = new ChartStatusRecord(
                id.getResourceCollectionName(),
                id.getFolderPath(),
                chartInstances.size(),
                chartDefinition == null ? null : chartDefinition.getExecutionMode()
            );
            charts.add(chartStatus);
        }
        return charts;
    }

    /**
     * One row per instance. The three can flags come straight from the instance's ChartStateEnum,
     * and instanceId carries the UUID string that the cancel, pause and resume routes expect.
     */
    record ChartDetailRecord(
        Date startDate,
        String startedBy,
        ChartStateEnum chartState,
        boolean canCancel,
        boolean canPause,
        boolean canResume,
        String parent,
        List<String> currentSteps,
        @Hidden String instanceId
    ) {}

    /**
     * Provide a list of running instances for a given chart.
     * @param projectName The project name
     * @param chartPath The chart path as in the designer tree
     * @return The list of running instances matching this path.
     */
    private List<ChartDetailRecord> getChartDetail(String projectName, String chartPath) {
        ChartManager chartManager = ChartManager.get();
        // The id is rebuilt from project, the chart resource type and the decoded path, so it must
        // match the key the manager stores instances under; an unknown chart simply yields an
        // empty list.
        ResourceId id = new ResourceId(projectName, ChartUIModel.RESOURCE_TYPE, chartPath);
        List<ChartInstance> instances = chartManager.getInstancesForId(id);
        List<ChartDetailRecord> chartDetails = new ArrayList<>();
        for (ChartInstance instance: instances) {
            PyChartScope chartScope = instance.getChartScope();

            // Stays empty when the scope has no "parent" entry; otherwise it becomes the parent
            // scope's "chartPath" value.
            String parentName = "";
            PyChartScope parentScope = (PyChartScope) chartScope.get("parent");
            if (parentScope != null) {
                parentName = parentScope.get("chartPath").toString();
            }
            // Each value in "activeSteps" is cast to a PyChartScope and its "name" is collected,
            // so stepNames has one entry per active step.
            PyChartScope steps = (PyChartScope) chartScope.get("activeSteps");
            // The immutable empty list is used only when steps is null, which is also the only
            // case in which nothing is added to it.
            List<String> stepNames = steps != null ? new ArrayList<>(steps.size()) : Collections.emptyList();
            if (steps != null) {
                for (Object value: steps.values()) {
                    PyChartScope step = (PyChartScope) value;
                    stepNames.add(step.get("name").toString());
                }
            }
            // The state is read four times from the instance, once for the record field and once
            // for each capability flag.
            ChartDetailRecord chartDetail = new ChartDetailRecord(
                instance.getStartDate(),
                instance.getStartedBy(),
                instance.getChartState(),
                instance.getChartState().canBeCancelled(),
                instance.getChartState().canBePaused(),
                instance.getChartState().canBeResumed(),
                parentName,
                stepNames,
                instance.getInstanceId().toString()
            );
            chartDetails.add(chartDetail);
        }
        return chartDetails;

    }

    /**
     * Returns null when parseId rejected the id, since the error response has already been sent;
     * otherwise it cancels and reports success.
     */
    public JSONObject cancelChart(RequestContext requestContext, HttpServletResponse httpServletResponse, String uuid)
            throws JSONException, IOException {
        JSONObject json = null;
        ChartManager chartManager = ChartManager.get();
        UUID chartId = parseId(uuid, chartManager, httpServletResponse);

        if (chartId != null) {
            chartManager.cancelChart(chartId);
            // success is written as the string "true", not a JSON boolean; pause and resume send
            // the same body.
            json = new JSONObject().put("success", "true");
        }

        return json;
    }

    /**
     * Same flow as cancelChart, calling pauseChart on the manager once the id is accepted.
     */
    public JSONObject pauseChart(RequestContext requestContext, HttpServletResponse httpServletResponse, String uuid)
            throws JSONException, IOException {
        JSONObject json = null;
        ChartManager chartManager = ChartManager.get();
        UUID chartId = parseId(uuid, chartManager, httpServletResponse);

        if (chartId != null) {
            chartManager.pauseChart(chartId);
            json = new JSONObject().put("success", "true");
        }

        return json;
    }

    /**
     * Same flow as cancelChart, calling resumeChart on the manager once the id is accepted.
     */
    public JSONObject resumeChart(RequestContext requestContext, HttpServletResponse httpServletResponse, String uuid)
            throws JSONException, IOException {
        JSONObject json = null;
        ChartManager chartManager = ChartManager.get();
        UUID chartId = parseId(uuid, chartManager, httpServletResponse);

        if (chartId != null) {
            chartManager.resumeChart(chartId);
            json = new JSONObject().put("success", "true");
        }

        return json;
    }

    /**
     * Turns the path text into a UUID only when it parses and names a chart the manager knows. For
     * example, "abc" fails to parse and gets 400, while a well-formed UUID with no chart gets 404;
     * both return null.
     */
    private UUID parseId(String uuid, ChartManager manager, HttpServletResponse response) throws IOException {
        try {
            UUID chartId = UUID.fromString(uuid);
            if (manager.getChart(chartId) == null) {
                // sendError writes the 404 to the response here, so the caller must not produce a
                // body of its own.
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Chart not found matching id: " + uuid);
            } else {
                return chartId;
            }
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid UUID: " + uuid);
        }
        // Reached only after one of the two errors has been sent.
        return null;
    }
}
