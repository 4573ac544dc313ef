/*
 * Wires the SFC module into the gateway lifecycle. setup stores the context, adds the message
 * bundle and checks that the loaded module's hook is this object. It then adds the settings and
 * chart pages, registers settings metadata, step factories and protobuf serializers, and creates
 * the ChartManager. startup publishes that manager as a service, resets it when this node's
 * redundancy role changes, and starts it. shutdown undoes the service and listener registrations
 * and stops the manager. setup must run first, because later calls read the context, logger and
 * manager it assigns.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.SingletonRecordMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.sfc.api.ChartManagerService;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.SfcGatewayHook;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.GatewayTransitionRegistry;
import com.garvozo.sfc.distributed.protoserializers.ElementStatusSerializer;
import com.garvozo.sfc.distributed.protoserializers.PersistedChartSerializer;
import com.garvozo.sfc.distributed.protoserializers.PyChartScopeSerializer;
import com.garvozo.sfc.elements.steps.action.ActionStepFactory;
import com.garvozo.sfc.elements.steps.assertion.AssertionStepFactory;
import com.garvozo.sfc.elements.steps.begin.BeginStepFactory;
import com.garvozo.sfc.elements.steps.enclosing.EnclosingStepFactory;
import com.garvozo.sfc.elements.steps.end.EndStepFactory;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.rpc.SfcGatewayRpc;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.GatewaySfcScriptingFunctionsPyWrapper;
import com.garvozo.sfc.settings.SFCSettingsRecord;
import com.garvozo.sfc.settings.SfcSettingsResource;
import com.garvozo.sfc.web.ChartStatusRoutes;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class SfcGatewayHookImpl extends SfcGatewayHook {
    /**
     * Holds the most recently constructed hook, so get returns null until the constructor has run.
     */
    private static final AtomicReference<SfcGatewayHookImpl> INSTANCE = new AtomicReference<>();

    public static SfcGatewayHookImpl get() {
        return INSTANCE.get();
    }

    /**
     * These fields are volatile so that values assigned during the lifecycle calls are visible to
     * other threads reading them, including the redundancy callback.
     */
    private volatile GatewayContext context;
    private volatile ChartManager chartManager;
    private volatile NodeRole currentRole;
    private volatile RedundancyStateListener redundancyListener;
    /**
     * Not volatile; assigned once in setup and read by the redundancy callback.
     */
    private LoggerEx logger;

    public SfcGatewayHookImpl() {
        INSTANCE.set(this);
    }

    @Override
    public void setup(GatewayContext context) {
        this.context = context;
        this.logger = LoggerEx.newBuilder().build("sfc");

        BundleUtil.get()
            .addBundle("sfc", SfcGatewayHookImpl.class.getClassLoader(), "sfc");
        GatewayModule module = context.getModuleManager().getModule("com.garvozo.sfc");

        // System.exit ends the whole JVM with status 0. This happens when no module is registered
        // under this id, or when its hook is a different object than this one.
        if (module == null) {
            System.exit(0);
        } else if (module.getHook() != this) {
            System.exit(0);
        }

        // A single script module backs both pages, each mounted under its own component name.
        SystemJsModule jsModule = new SystemJsModule("com.garvozo.sfc", "/res/sfc/js/web-ui/sfc.js");
        context.getWebResourceManager().getNavigationModel().getServices()
            .addCategory("sfc", cat -> {
                cat.label("SFCs").position(100)
                    .addPage("Settings", page -> {
                        page.position(10)
                            .mount("/services/sfcs/settings", "SFCSettings", jsModule)
                            .addAssociatedResourceType(SfcSettingsResource.RESOURCE_TYPE);
                    })
                    .addPage("Charts", page -> {
                        // Only the Charts page declares a required permission here.
                        page.position(20)
                            .requiredPermission(PermissionType.READ)
                            .mount("/services/sfcs/charts", "SFCCharts", jsModule);
                    });
            });

        context.getConfigurationManager()
            .getResourceTypeMetaRegistry()
            .register(SfcSettingsResource.META);

        // These go into the shared GatewayStepRegistry, which PersistedChart also passes to toXml
        // and fromXml when it serializes the chart model.
        getStepRegistry().register(new ActionStepFactory());
        getStepRegistry().register(new BeginStepFactory());
        getStepRegistry().register(new EnclosingStepFactory());
        getStepRegistry().register(new EndStepFactory());
        getStepRegistry().register(new AssertionStepFactory());

        // Must come after the context is stored, because getMetroProtobufRegistry reads it.
        registerProtobufClasses();

        this.chartManager = new ChartManager(context);
    }

    @Override
    public void startup(LicenseState activationState) {
        // Relies on setup having created chartManager. A null manager would fail here.
        context.getModuleServicesManager()
            .registerService(ChartManagerService.class, chartManager);

        context.getModuleServicesManager()
            .notifyServiceReady(chartManager);

        // Reset the chart manager whenever this node's redundancy role changes
        currentRole = context.getRedundancyManager().getCurrentState().getRole();
        redundancyListener = new RedundancyStateAdapter() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // Acts only on a real role change. Notifications that repeat the current role do
                // nothing. The manager is reset before the stored role is updated.
                if (currentRole != newState.getRole()) {
                    logger.infof("Redundant role has changed from %s to %s, chart manager must be reset",
                        currentRole.toString(), newState.getRole().toString());
                    chartManager.resetForRedundancy();
                    currentRole = newState.getRole();
                }
            }
        };
        // Kept in a field so that shutdown can remove this same listener.
        context.getRedundancyManager().addRedundancyStateListener(redundancyListener);

        chartManager.startup();
        SystemPropsRegistry.add(SystemProps.get());
    }

    @Override
    public void shutdown() {
        // Notifies listeners, unregisters the service and detaches the redundancy listener before
        // stopping the manager, so that no role-change reset comes from this listener once
        // shutdown has begun.
        context.getModuleServicesManager()
            .notifyServiceShutdown(chartManager);
        context.getModuleServicesManager()
            .unregisterService(ChartManagerService.class);
        context.getRedundancyManager().removeRedundancyStateListener(redundancyListener);

        chartManager.shutdown();
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Moves the single settings record into the settings resource type, encoding the two
        // recording fields under the custom names given.
        return List.of(
            new SingletonRecordMigrationStrategy(
                SFCSettingsRecord.META,
                SFCSettingsRecord.Id,
                SfcSettingsResource.RESOURCE_TYPE,
                DefaultRecordEncodingDelegate.newBuilder()
                    .withCustomFieldName(
                        SFCSettingsRecord.ChartRecordingEnabled,
                        "chartRecordingEnabled"
                    )
                    .withCustomFieldName(
                        SFCSettingsRecord.RecordingsPerChart,
                        "recordingsPerChart"
                    )
                    .build()
            )
        );
    }

    @Override
    public ChartManager getChartManager() {
        return chartManager;
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Scripts get the functions under "system.sfc", backed by their own SfcGatewayRpc over the
        // current chart manager.
        manager.addScriptModule(
            "system.sfc",
            new GatewaySfcScriptingFunctionsPyWrapper(
                context,
                new SfcGatewayRpc(chartManager)
            ),
            new PropertiesFileDocProvider()
        );
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Each call wraps the manager in a new SfcGatewayRpc.
     */
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.of(
            GatewayRpcImplementation.of(SfcRpcFunctions.SERIALIZER, new SfcGatewayRpc(chartManager))
        );
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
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

    @Override
    public GatewayStepRegistry getStepRegistry() {
        // Returns the shared registry, not a per-hook one.
        return GatewayStepRegistry.get();
    }

    @Override
    public GatewayTransitionRegistry getTransitionRegistry() {
        return TransitionFactories.get();
    }

    @Override
    protected MetroProtobufRegistry getMetroProtobufRegistry() {
        return context.getGatewayNetworkManager()
            .getProtobufFactory();
    }

    @Override
    protected void registerProtobufClasses() {
        // One serializer is registered for ElementStatus and all three of its listed subclasses.
        MetroProtobufRegistry factory = getMetroProtobufRegistry();

        // Register scope
        factory.register(new PyChartScopeSerializer(), PyChartScope.class);

        // Register persisted chart state
        factory.register(new PersistedChartSerializer(), PersistedChart.class);

        // Register ElementStatus and its subclasses
        factory.register(
            new ElementStatusSerializer(),
            ChartStatus.ElementStatus.class,
            ChartStatus.StepElementStatus.class,
            ChartStatus.TransitionElementStatus.class,
            ChartStatus.ParallelElementStatus.class
        );
    }
}
