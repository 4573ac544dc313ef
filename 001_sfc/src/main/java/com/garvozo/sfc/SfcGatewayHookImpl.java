/*
 * Gateway module hook that wires the SFC chart engine into the gateway lifecycle. setup stores the
 * context, registers the settings record and the five built-in step factories, and creates the
 * ChartManager. startup then publishes that manager as a module service, starts tracking the
 * node's redundancy role and starts the manager; shutdown undoes these steps in reverse. setup
 * must run before startup, initializeScriptManager and getRPCHandler, since each of them reads the
 * chartManager field. The remaining overrides supply scripting, the status and config pages, web
 * routes and a per-session RPC handler that forwards client calls to the same ChartManager.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.sfc.api.ChartManagerService;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.SfcGatewayHook;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.GatewayTransitionRegistry;
import com.garvozo.sfc.elements.steps.action.ActionStepFactory;
import com.garvozo.sfc.elements.steps.assertion.AssertionStepFactory;
import com.garvozo.sfc.elements.steps.begin.BeginStepFactory;
import com.garvozo.sfc.elements.steps.enclosing.EnclosingStepFactory;
import com.garvozo.sfc.elements.steps.end.EndStepFactory;
import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.scripting.GatewayScriptingFunctions;
import com.garvozo.sfc.scripting.SfcScriptingFunctionsPyWrapper;
import com.garvozo.sfc.settings.SFCSettingsRecord;
import com.garvozo.sfc.settings.SfcConfigPage;
import com.garvozo.sfc.web.ChartStatusRoutes;
import com.garvozo.sfc.web.SfcOverviewContributor;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.wicket.markup.html.panel.Panel;
import org.python.core.PyObject;

public class SfcGatewayHookImpl extends SfcGatewayHook {

    /**
     * Holds the most recently constructed hook, because each constructor call overwrites it; get
     * returns null until a hook exists.
     */
    private static final AtomicReference<SfcGatewayHookImpl> INSTANCE = new AtomicReference<>();

    public static SfcGatewayHookImpl get() {
        return INSTANCE.get();
    }

    /**
     * Volatile so that a value written during one lifecycle call is visible to code that runs on
     * other threads later, such as the redundancy listener.
     */
    private volatile GatewayContext context;
    private volatile ChartManager chartManager;
    private volatile NodeRole currentRole;
    private volatile RedundancyStateListener redundancyListener;

    /**
     * Assigned in setup, so any logging attempted before setup would find it null.
     */
    private LoggerEx logger;

    public SfcGatewayHookImpl() {
        INSTANCE.set(this);
    }

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        logger = LoggerEx.newBuilder().build("sfc");

        BundleUtil.get().addBundle("sfc", SfcGatewayHookImpl.class.getClassLoader(), "sfc");

        GatewayModule module = context.getModuleManager().getModule("com.garvozo.sfc");
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        try {
            context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{SFCSettingsRecord.META});
        } catch (SQLException ignore) {
            // schema update failures are ignored here
        }

        // Each factory goes into the shared GatewayStepRegistry singleton. That makes it visible
        // to every user of the registry, including PersistedChart's XML conversion of chart
        // models.
        getStepRegistry().register(new ActionStepFactory());
        getStepRegistry().register(new BeginStepFactory());
        getStepRegistry().register(new EnclosingStepFactory());
        getStepRegistry().register(new EndStepFactory());
        getStepRegistry().register(new AssertionStepFactory());

        // Only constructed here; it is not started until startup calls chartManager.startup.
        chartManager = new ChartManager(context);
    }

    @Override
    public void startup(LicenseState activationState) {
        // The service is registered and announced as ready before the chart manager itself is
        // started.
        context.getModuleServicesManager().registerService(ChartManagerService.class, chartManager);
        context.getModuleServicesManager().notifyServiceReady(chartManager);

        // Records the role held at startup, so the listener has a value to compare each later
        // state against.
        currentRole = context.getRedundancyManager().getCurrentState().getRole();
        redundancyListener = new RedundancyStateAdapter() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // Only a change of role triggers a reset; state changes that keep the same role do
                // nothing. resetForRedundancy runs before currentRole is updated. If the reset
                // throws, the old role is kept, and the next event carrying the new role attempts
                // the reset again.
                if (currentRole != newState.getRole()) {
                    logger.infof("Redundant role has changed from %s to %s, chart manager must be reset",
                            currentRole.toString(), newState.getRole().toString());
                    chartManager.resetForRedundancy();
                    currentRole = newState.getRole();
                }
            }
        };
        // The listener is attached before chartManager.startup, so a role change that arrives
        // while the manager is starting can already cause a reset.
        context.getRedundancyManager().addRedundancyStateListener(redundancyListener);
        chartManager.startup();
    }

    @Override
    public void shutdown() {
        // Teardown runs in the reverse order of startup: the service is withdrawn and the listener
        // detached before the manager shuts down.
        context.getModuleServicesManager().notifyServiceShutdown(chartManager);
        context.getModuleServicesManager().unregisterService(ChartManagerService.class);
        context.getRedundancyManager().removeRedundancyStateListener(redundancyListener);

        chartManager.shutdown();
    }

    public ChartManager getChartManager() {
        return chartManager;
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // The scripting wrapper captures whatever chartManager holds when this runs, so it must
        // follow setup or it receives null.
        manager.addScriptModule(
                "system.sfc",
                new SfcScriptingFunctionsPyWrapper(new GatewayScriptingFunctions(chartManager)),
                new PropertiesFileDocProvider());
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return Collections.singletonList(new ChartStatusTab());
    }

    @Override
    public Object getRPCHandler(final ClientReqSession session, final String projectName) {
        // A new handler is built for each call, bound to the caller's session and project name.
        return new SfcRpcHandler(chartManager, session, projectName);
    }

    @Override
    public void mountRouteHandlers(final RouteGroup routes) {
        new ChartStatusRoutes(routes).mountRoutes();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("sfc");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    /**
     * A single contributor per hook instance, created with the hook and returned on every call.
     */
    private final OverviewContributor overviewContributor = new SfcOverviewContributor();

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.of(overviewContributor);
    }

    @Override
    public GatewayStepRegistry getStepRegistry() {
        // Both registries are process-wide singletons, not state owned by this hook, so every hook
        // instance returns the same objects.
        return GatewayStepRegistry.get();
    }

    @Override
    public GatewayTransitionRegistry getTransitionRegistry() {
        return TransitionFactories.get();
    }

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.singletonList(SfcConfigPage.SFC_CATEGORY);
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.singletonList(SfcConfigPage.CONFIG_TAB);
    }

    /**
     * Status-page tab whose panel loads the chart status React script. Its search terms let the
     * gateway's page search find it under sfc or its full name.
     */
    private static class ChartStatusTab extends AbstractNamedTab {

        ChartStatusTab() {
            super("sfc", "sys", "sfc.Status.Charts.Title");
        }

        @Override
        public Panel getPanel(String panelId) {
            return new BasicReactPanel(panelId, "/res/sfc/js/sfcchartstatus.js", "chartstatus");
        }

        @Override
        public Iterable<String> getSearchTerms() {
            return Arrays.asList("sfc", "sequential function chart");
        }
    }

    /**
     * Per-session RPC endpoint in which each method forwards to the shared ChartManager. Methods
     * annotated ClientProtected carry the sfc protection id.
     */
    public static class SfcRpcHandler implements SfcRpcFunctions {

        private final ChartManager chartManager;
        private final ClientReqSession session;
        private final String projectName;

        public SfcRpcHandler(final ChartManager chartManager, final ClientReqSession session, final String projectName) {
            this.chartManager = chartManager;
            this.session = session;
            this.projectName = projectName;
        }

        @ClientProtected(id = "sfc")
        public UUID startChart(final String chartPath, final Map<String, Object> parameters) throws Exception {
            // Uses the project this handler was created for.
            return startChart(projectName, chartPath, parameters);
        }

        @ClientProtected(id = "sfc")
        public UUID startChart(final String projectName, final String chartPath, final Map<String, Object> parameters)
                throws Exception {
            // The username is read from the session's userName attribute, coerced to String, and
            // passed to the chart manager with the start request; the three-argument overload lets
            // a caller name a different project while the user still comes from this session.
            String username = TypeUtilities.coerceGeneric(session.getAttribute("userName"), String.class);

            return chartManager.startChart(projectName, chartPath, parameters, username);
        }

        @ClientProtected(id = "sfc")
        public void cancelChart(final UUID instanceId) throws Exception {
            chartManager.cancelChart(instanceId);
        }

        @ClientProtected(id = "sfc")
        public void pauseChart(final UUID instanceId) throws Exception {
            chartManager.pauseChart(instanceId);
        }

        @ClientProtected(id = "sfc")
        public void resumeChart(final UUID instanceId) throws Exception {
            chartManager.resumeChart(instanceId);
        }

        @Override
        public List<ChartInfo> getRunningCharts() throws Exception {
            return chartManager.getRunningCharts();
        }

        @Override
        public ChartStatus getChartStatus(final UUID instanceId, final boolean includeModel) {
            // An unknown instance id yields null instead of an empty Optional, because the RPC
            // method returns ChartStatus directly.
            return chartManager.getChartStatus(instanceId, includeModel).orElse(null);
        }

        @Override
        @ClientProtected(id = "sfc")
        public void setVariables(final UUID instanceId, final PyObject variablesMap) {
            chartManager.setVariables(instanceId, variablesMap);
        }

        @Override
        @ClientProtected(id = "sfc")
        public void setVariables(final UUID instanceId, final UUID stepId, final PyObject variablesMap) {
            chartManager.setVariables(instanceId, stepId, variablesMap);
        }

        @Override
        @ClientProtected(id = "sfc")
        public void debugStep(final UUID instanceId) throws Exception {
            chartManager.debugStep(instanceId);
        }

        @Override
        @ClientProtected(id = "sfc")
        public void debugResume(final UUID instanceId) throws Exception {
            chartManager.debugResume(instanceId);
        }

        @ClientProtected(id = "sfc")
        public void redundantCheckpoint(final UUID instanceId) throws Exception {
            chartManager.redundantCheckpoint(instanceId);
        }

        public List<ChartInfo> getRunningCharts(final String chartPath) throws Exception {
            return chartManager.getRunningCharts(chartPath);
        }

        public PyChartScope getVariables(final UUID instanceId) throws Exception {
            // Builds a separate PyChartScope from the scope's serializable map instead of
            // returning the live scope object; when the instance is unknown the result is null.
            Optional<PyChartScope> scopeOpt = chartManager.getChartScope(instanceId);
            PyChartScope chartScope = null;
            if (scopeOpt.isPresent()) {
                chartScope = new PyChartScope();
                HashMap map = scopeOpt.get().getSerializableMap();
                chartScope.putAll(map);
            }
            return chartScope;
        }

        @Override
        public List<RecordingMeta> browseRecordings(final Date start, final Date end, final String chartPathFilter, final String instanceUuidFilter) {
            // Both recording calls delegate to the manager's chart recorder, passing the dates,
            // filters and file name through unchanged.
            return chartManager.getChartRecorder().browseRecordings(start, end, chartPathFilter, instanceUuidFilter);
        }

        @Override
        public EventTimeline loadRecording(final String file) throws Exception {
            return chartManager.getChartRecorder().loadRecording(file);
        }

    }
}
