/*
 * Compiles the chart resources of the gateway's projects into ChartCompilation results, then
 * creates, starts and tracks ChartInstance objects in two indexes: one by resource id and one by
 * instance id. Cancel, pause, resume, debug and variable requests are routed to instances by
 * instance id. Instances are given this manager as parent observer, and its callbacks fan events
 * out to registered observers, the flight recorder and the redundancy sync provider. Charts that
 * keep state are written as protobuf files under the module's transient directory on shutdown and
 * rebuilt by initPersistedCharts at startup. With redundancy enabled, that loading waits until
 * ActivityFilter sees the node become active, while a backup holds PersistedChart snapshots from
 * its peer in redundantCharts. The constructor builds settings, recorder and lifecycles, and
 * startup() must run next to register the license listener, start compilation and start run-always
 * charts.
 */
package com.garvozo.sfc;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ChartManagerService;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.PyFunctionalChartScope;
import com.garvozo.sfc.api.ScopeLocator;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.api.elements.ChartElement;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.distributed.protoserializers.PersistedChartSerializer;
import com.garvozo.sfc.elements.StepContainer;
import com.garvozo.sfc.protocolbuffers.PersistedChartProto;
import com.garvozo.sfc.recorder.ChartStateEvent;
import com.garvozo.sfc.recorder.ElementStateEvent;
import com.garvozo.sfc.recorder.SfcFlightRecorder;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.settings.SfcSettingsResource;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.util.ElementDefinitions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartManager implements ChartManagerService, ChartObserver {

    /**
     * Suffix that marks persisted chart files in sfcHome. It is used when writing files on
     * shutdown and when selecting files to reload or delete, so changing it leaves files written
     * with the old suffix unread by initPersistedCharts.
     */
    private static final String PERSISTED_SFC_EXTENSION = ".proto";

    /**
     * Static accessor that delegates to the gateway hook's manager. Being a synchronized static
     * method, concurrent callers serialize on the ChartManager class only for this lookup.
     */
    public synchronized static ChartManager get() {
        return SfcGatewayHookImpl.get().getChartManager();
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Latest compilation result per chart resource, whether it succeeded or failed.
     * compileChartResources fills it, and project shutdown or resource deletion prunes it.
     * startChart and startRunAlwaysCharts only start charts that have an entry here, and
     * getChartDefinitions copies the definitions out of it.
     */
    private final Map<ResourceId, ChartCompilation> compilations = Maps.newConcurrentMap();

    // chart manager keeps track of all chart instances it has started, indexed by resourceId issued from the resource it executes
    private final ListMultimap<ResourceId, ChartInstance> chartsByResourceId =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
    // secondary map of charts by instanceId, used to lookup charts when the resourceId is not known since only the calling
    //  parent's instanceId is sent across api calls from scripting modules
    // persisted and redundant charts use these maps instead
    private final ConcurrentHashMap<UUID, PersistedChart> redundantCharts = new ConcurrentHashMap<>();
    /**
     * Holds the same ChartInstance objects as chartsByResourceId, keyed by instance id. Cancel,
     * pause, resume, debug, setVariables and status lookups read only this map, so an instance
     * missing from it cannot be controlled through this manager even if chartsByResourceId still
     * lists it.
     */
    private final Map<UUID, ChartInstance> chartsByInstanceId = Maps.newConcurrentMap();

    /**
     * Wrapped with Collections.synchronizedList, so single add and remove calls are atomic.
     * getScopeLocators hands out this live list, and under the Collections contract any iteration
     * over it must hold the list's own lock.
     */
    private final List<ScopeLocator> scopeLocators = Collections.synchronizedList(Lists.newArrayList());

    /**
     * External observers that receive each ChartObserver callback after this manager has logged
     * it. The synchronized wrapper makes add and remove atomic, and its forEach runs while holding
     * the list's lock.
     */
    private final List<ChartObserver> chartObservers = Collections.synchronizedList(new LinkedList<>());

    private final GatewayContext context;

    /**
     * Converts a PersistedChart to and from its protobuf message. The same instance is used when
     * writing chart files and when reading them back.
     */
    private final PersistedChartSerializer protoSerializer = new PersistedChartSerializer();

    /**
     * Kept in a field so that shutdown removes the same listener object that startup registered.
     */
    private volatile LicenseStateUpdateListener licenseListener;

    /**
     * While true, startChart throws and startRunAlwaysCharts returns without starting anything. It
     * is read from the license state in startup and then updated by LicenseListener.
     */
    private volatile boolean trialExpired = false;
    /**
     * Set at the end of each startRunAlwaysCharts call that passes the trial check.
     * transitionToActive reads it so that a node that becomes active again does not run the
     * run-always startup a second time.
     */
    private volatile boolean runAlwaysChartsStarted = false;
    /**
     * Within this class it is only ever set to true, so initPersistedCharts reads disk once and
     * every later call returns an empty list.
     */
    private volatile boolean persistedChartsLoaded = false;

    /**
     * Pushes chart state to the inactive peer. It receives this manager in the constructor, but it
     * is started and registered with the redundancy manager only by initRedundancyItems.
     */
    private final SfcRedundancyProvider redundancySyncProvider;
    /**
     * Non-null only between initRedundancyItems and clearRedundancyItems. While set, redundancy
     * state changes activate or abort charts through it.
     */
    private volatile ActiveInactiveFilter activityFilter;

    /**
     * Creates one lifecycle per project. Those lifecycles feed compilations and provide the
     * resource lists that run-always startup walks.
     */
    private final ChartCompilerLifecycleFactory compilerLifecycleFactory;

    /**
     * Transient module directory holding persisted chart files, each named by instance id plus the
     * persisted extension.
     */
    private final File sfcHome;

    /**
     * An AtomicReference so onSettingsChanged can swap the recorder while observer callbacks read
     * it. Callbacks copy it into a local once, so a single event is recorded against a single
     * recorder.
     */
    private final AtomicReference<SfcFlightRecorder> recorder;

    /**
     * Delay handed to executeOnce before completed charts are removed from both maps. It is read
     * once from a system property and keeps finished instances visible to status queries until it
     * elapses.
     */
    private final int removalDelay;

    ChartManager(GatewayContext context) {
        this.context = context;

        removalDelay = SystemProps.STATUS_REMOVAL_DELAY.getValue();
        sfcHome = context.getSystemManager().getModuleTransientDir("com.garvozo.sfc").toFile();
        // Runs before the existence check. When the old directory is moved, createDirectories has
        // already made sfcHome, so mkdir below is skipped.
        this.migrateOldSfcHomeDirectory();
        // mkdir only creates the last path element. Failure is logged rather than thrown, so later
        // reads and writes of chart files fail one by one instead of the constructor failing.
        if (!sfcHome.exists() && !sfcHome.mkdir()) {
            logger.error("Could not create SFC home directory: {}", sfcHome);
        }

        // A recorder built from default settings exists before onSettingsChanged is first called.
        // That call therefore always has a previous recorder to compare against, update or shut
        // down.
        this.recorder = new AtomicReference<>(SfcFlightRecorder.createRecorder(context, SfcSettingsResource.DEFAULT_SETTINGS));

        SingletonResourceHandler<SfcSettingsResource> settingsHandler =
            SingletonResourceHandler.newBuilder(SfcSettingsResource.META)
                .context(context)
                .onChange(this::onSettingsChanged)
                .build();
        // Starting the handler loads the settings resource. The onChange callback set above covers
        // later updates.
        settingsHandler.startup();

        // Applies the loaded settings now, so recording reflects stored settings before any chart
        // starts.
        onSettingsChanged(settingsHandler.getResource());

        // The factory only begins producing lifecycles and compilations when startup() calls its
        // startup method.
        compilerLifecycleFactory = new ChartCompilerLifecycleFactory(context.getProjectManager());
        // The provider is built here but stays inactive until initRedundancyItems starts and
        // registers it.
        this.redundancySyncProvider = new SfcRedundancyProvider(context, this);
    } // ChartManager(GatewayContext)

    public void startup() {
        this.trialExpired = context.getLicenseState("com.garvozo.sfc").isTrialExpired();
        licenseListener = new LicenseListener();
        context.getLicenseManager().addLicenseStateUpdateListener("com.garvozo.sfc", licenseListener);

        // startRunAlwaysCharts below looks charts up in compilations, which the lifecycles'
        // onStartup fills, so the factory is started first.
        compilerLifecycleFactory.startup();

        // If redundancy is enabled, need to wait for active state before starting persisted or run always charts.
        if (context.getRedundancyManager().isRedundancyEnabled()) {
            // Persisted and run-always charts are left for ActivityFilter.transitionToActive, so a
            // backup node does not run them.
            initRedundancyItems();
        }
        else {
            // Persisted charts are rebuilt first so their instance ids can be passed as
            // exclusions. A run-always chart restored from disk is then kept rather than cancelled
            // and started fresh.
            List<UUID> startedChartIds = initPersistedCharts();
            // Only resources of runnable collections are offered to run-always startup on this
            // path.
            List<Resource> resources = compilerLifecycleFactory.getLifecycles().stream()
                .filter(lifecycle -> lifecycle.getResourceCollection().isRunnable())
                .flatMap(lifecycle -> lifecycle.getResources().stream())
                .toList();
            startRunAlwaysCharts(resources, startedChartIds);
        }

        // Publishes a status entity. Both metrics read map sizes live: chartsRunning counts
        // chartsByInstanceId, which includes finished instances still waiting for the removal
        // delay. Child entities, one per compilation entry, are built by toEntity on demand.
        context.getEntityManager().getStatusEntity().addChild(
            "Sequential Function Charts",
            b -> b.iconUrl("/res/sfc/img/sfc.png")
                .navigation("Services", nav -> nav
                    .includeInSectionOverview()
                    .navAction("view", "/app/services/sfcs/charts")
                )
                .diagnostics(diag -> diag
                    .metric("chartsDefined", () -> (Gauge<Integer>) compilations::size)
                    .metric("chartsRunning", () -> (Gauge<Integer>) chartsByInstanceId::size)
                )
                .children(
                    compilations::size,
                    () -> compilations.entrySet().stream().map(this::toEntity)
                )
        );
    } // startup()

    public void shutdown() {
        // Removes the listener registered in startup. The "com.garvozo.sfc" id must match the one
        // used there.
        context.getLicenseManager().removeLicenseStateUpdateListener("com.garvozo.sfc", licenseListener);

        compilerLifecycleFactory.shutdown();

        // Stops the sync provider and removes the activity filter before charts are paused or
        // cancelled below, so the filter no longer reacts to redundancy changes during shutdown.
        // It is called whether or not redundancy was enabled.
        clearRedundancyItems();

        // delete any old charts that may not have been picked up when this shutdown occurs
        File[] oldFiles = sfcHome.listFiles();
        // Deletes all files in sfcHome first, including persisted files that startup never
        // consumed. Afterwards the directory holds only what this shutdown writes.
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                try {
                    Files.delete(oldFile.toPath());
                } catch (IOException e) {
                    logger.warn("Could not delete old persisted sfc file {}", oldFile, e);
                }
            }
        }

        // persist and pause charts that keep their state, cancel the others
        synchronized (chartsByResourceId) {
            // Iterating the synchronized multimap's values view requires holding the multimap's
            // lock, which this block does.
            for (ChartInstance chart : chartsByResourceId.values()) {
                // The snapshot is taken before pause, so the saved state is the pre-pause state.
                // At startup initPersistedCharts starts such a chart again, or restores it paused
                // when the saved state was Paused.
                if (chart.getChartDefinition().isPersistState()) {
                    persistChart(chart);
                    chart.pause();
                } else {
                    chart.cancel();
                }
            }
            // On a backup node, snapshots received from the peer are written too, so after a
            // restart initPersistedCharts can resume them from disk.
            for (PersistedChart chart : redundantCharts.values()) {
                persistedChartToFile(chart);
            }
        }

        // The recorder is shut down after charts have been paused or cancelled.
        recorder.get().shutdown();
    } // shutdown()

    /**
     * Builds a status entity keyed by a qualified path made of the project name and resource path.
     * The description comes from the lifecycle's resource documentation, or null when the project
     * or resource is not found. The health check and instance-count lambdas read the compilation
     * and chartsByResourceId when they are queried, not when the entity is built.
     */
    private Entity toEntity(Map.Entry<ResourceId, ChartCompilation> entry) {
        ResourceId id = entry.getKey();
        String projectName = id.getResourceCollectionName();
        String path = id.getResourcePath().getPath().toString();

        return new EntityBuilder(
            QualifiedPath.of(
                "project", projectName,
                "path", path
            ).toString()
        )
            .description(desc -> desc
                .description(compilerLifecycleFactory.getLifecycle(projectName)
                    .flatMap(lifecycle -> lifecycle.findResource(id))
                    .map(Resource::getDocumentation)
                    .orElse(null)
                )
                .addDetail("project", projectName)
                .addDetail("path", path)
                .addDetail("mode", entry.getValue().getMode().name())
            )
            .diagnostics(diag -> diag
                .healthcheck("compilation", () -> entry.getValue().isSuccessful() ? HealthCheck.Result.healthy() : HealthCheck.Result.unhealthy(entry.getValue().getErrorsAsString()))
                .metric("instances", () -> (Gauge<Integer>) () -> chartsByResourceId.get(id).size())
            )
            .build();
    }

    /**
     * Replaces the recorder only when chart recording is being switched on or off, shutting the
     * old one down first. Otherwise the existing recorder takes the new settings. Example: the
     * current recorder is enabled and the new settings turn recording off, so the old recorder is
     * shut down and a new one is created from those settings.
     */
    private void onSettingsChanged(@Nonnull SfcSettingsResource settingsResource) {
        SfcFlightRecorder oldRecorder = recorder.get();
        if (oldRecorder.isEnabled() != settingsResource.chartRecordingEnabled()) {
            // Recording was switched on or off, swap instances out
            oldRecorder.shutdown();
            recorder.set(SfcFlightRecorder.createRecorder(context, settingsResource));
        }
        else {
            oldRecorder.updateSettings(settingsResource);
        }
    } // onSettingsChanged(SfcSettingsResource)

    /**
     * Tears down the redundancy wiring, then rebuilds it only if redundancy is still enabled.
     * Turning redundancy off therefore leaves activityFilter null and the provider stopped.
     */
    void resetForRedundancy()
    {
        clearRedundancyItems();

        if (context.getRedundancyManager().isRedundancyEnabled())
        {
            initRedundancyItems();
        }
    } // resetForRedundancy()

    private void initRedundancyItems()
    {
        // The provider is started before it is registered with the redundancy manager.
        redundancySyncProvider.start();
        logger.debug("Initializing SfcRedundancyProvider and ActivityFilter");
        context.getRedundancyManager().registerSynchronizedStateProvider(redundancySyncProvider);
        // Keep everything stopped if this node isn't active
        ActivityLevel activityLevel = context.getRedundancyManager().getCurrentState().getActivityLevel();
        // The filter is seeded with the node's current activity level, so later transitions are
        // measured from the present state.
        activityFilter = new ActivityFilter(activityLevel);
        context.getRedundancyManager().addRedundancyStateListener(activityFilter);
    } // initRedundancyItems()

    /**
     * Stops the provider, unregisters it by its fixed id "sfc", removes the current filter and
     * drops the reference. It is called from shutdown and from resetForRedundancy.
     */
    private void clearRedundancyItems()
    {
        redundancySyncProvider.stop();
        logger.debug("Removing SfcRedundancyProvider and ActivityFilter");
        context.getRedundancyManager().unregisterSynchronizedStateProvider("sfc");
        context.getRedundancyManager().removeRedundancyStateListener(activityFilter);
        activityFilter = null;
    } // clearRedundancyItems()

    /**
     * Redundancy state listener. Becoming active restores the peer-synced charts and, depending on
     * project sync status, the persisted and run-always charts. Becoming inactive aborts local
     * charts.
     */
    private final class ActivityFilter extends ActiveInactiveFilter
    {
        private ActivityFilter(ActivityLevel initialLevel)
        {
            super(initialLevel);
        } // ActivityFilter(ActivityLevel)

        @Override
        public void transitionToActive(RedundancyState redundancyState)
        {
            logger.info( "This redundant node has transitioned to active, charts with redundancy sync enabled will be started" );

            // Start redundancy charts
            List<UUID> excludedChartIds = activateRedundantCharts();

            // Determine if we need to start persisted and run-always charts
            // Only the active node of a redundant pair, while not synchronizing projects from the other node, will run these charts
            PeerStatus peerStatus = context.getRedundancyManager().getPeerConnectionStatus();
            // A connected peer with Good project state is taken to mean projects are synchronized.
            // In that case the disk state is discarded and run-always startup is skipped on this
            // transition.
            boolean syncSuccess = false;
            if (peerStatus.isConnected() && ProjectState.Good == peerStatus.getProjectState()) {
                syncSuccess = true;

                logger.debug( "Project sync status is good, persisted charts and run-always charts will not be started now." );
            }
            else {
                logger.debug( "Project sync status is not good, persisted charts and run-always charts will be started now." );
            }

            // Only start persisted and run-always charts if needed
            if (!syncSuccess) {
                // Ids of peer-synced and disk-restored charts together form the exclusion list.
                // startRunAlwaysCharts keeps those existing instances instead of cancelling them.
                List<UUID> persistedChartIds = initPersistedCharts();
                excludedChartIds.addAll(persistedChartIds);

                // Start run-always charts unless they were already started on this node
                if (!runAlwaysChartsStarted) {
                    // Unlike startup(), resources from all lifecycles are gathered here, runnable
                    // or not. startRunAlwaysCharts still requires each compilation's isRunnable
                    // flag.
                    List<Resource> resources = compilerLifecycleFactory.getLifecycles().stream()
                        .flatMap(lifecycle -> lifecycle.getResources().stream())
                        .toList();
                    startRunAlwaysCharts(resources, excludedChartIds);
                }
            }
            else {
                // Clear out any saved sfc files from disk since they won't be used or cleared.
                File[] protoFiles = sfcHome.listFiles(pathname -> pathname.getPath()
                    .endsWith(PERSISTED_SFC_EXTENSION));
                // Only files with the persisted extension are removed here. Other files stay until
                // shutdown's sweep.
                if (protoFiles != null) {
                    for (File file : protoFiles) {
                        try {
                            Files.delete(file.toPath());
                        }
                        catch (IOException e) {
                            logger.error("Unable to delete sfc .proto file '{}'", file, e);
                        }
                    }
                }
            }

            // Peer snapshots are dropped once they have been used or discarded, so a later
            // activation works only from fresh peer data.
            redundantCharts.clear();
        } // transitionToActive(RedundancyState)

        @Override
        public void transitionToInactive(RedundancyState redundancyState)
        {
            // Abort any running charts when transitioning to backup mode
            if (context.getState() != ContextState.STOPPING)
            {
                logger.info( "This redundant node has transitioned to inactive, all charts will be aborted" );

                // Charts are aborted with a descriptive Throwable but are not removed from the
                // maps here.
                for (ChartInstance instance: chartsByInstanceId.values())
                {
                    instance.abort(new Throwable("Redundant node is becoming inactive"));
                }
            } // if()
        } // transitionToInactive(RedundancyState)
    } // ActivityFilter

    private void persistChart(ChartInstance chart) {
        // Snapshots the instance's state and scope into a PersistedChart, then writes it using the
        // same path as peer snapshots.
        PersistedChart persistedChart = PersistedChart.fromChart(chart);
        persistedChartToFile(persistedChart);
    } // persistChart(ChartInstance)

    private void persistedChartToFile(PersistedChart persistedChart) {
        // The file name is the instance id plus the extension, so writing the same chart twice
        // overwrites a single file.
        File chartFile = new File(sfcHome.getPath() + File.separator + persistedChart.getInstanceId() + PERSISTED_SFC_EXTENSION);
        logger.debug("Saving persisted chart file '{}'", chartFile.getPath());
        // try-with-resources closes the stream even when serialization throws. Both failure kinds
        // are logged, and the chart is then skipped rather than failing shutdown.
        try (FileOutputStream fos = new FileOutputStream(chartFile)) {
            Message msg = protoSerializer.toProtobufMessage(persistedChart);
            msg.writeTo(fos);
        } catch (ProtobufSerializationException e) {
            logger.error("Protobuf error thrown when serializing chart {}", persistedChart, e);
        } catch (IOException e) {
            logger.error("Protobuf error thrown when saving chart file {}", chartFile, e);
        }
    } // persistedChartToFile(PersistedChart)

    void setRedundantChartInstance(PersistedChart persistedChartInstance)
    {
        // put replaces any earlier snapshot under the same instance id, so only the peer's latest
        // state is kept.
        redundantCharts.put(persistedChartInstance.getInstanceId(), persistedChartInstance);
        logger.debug("redundantCharts map was updated with chart instance '{}' in state '{}'", persistedChartInstance.getInstanceId(), persistedChartInstance.getChartState());
    }

    void removeRedundantChartInstance(UUID chartInstanceId)
    {
        logger.debug("Chart '{}' was removed from the redundantCharts map", chartInstanceId);
        // Removing an unknown id is a no-op on the map, and the debug line is still logged.
        redundantCharts.remove(chartInstanceId);
    } // removeRedundantChartInstance(UUID)

    private List<UUID> initPersistedCharts() {
        // Only the first call reads disk. Later calls return an immutable empty list, which
        // callers only read or pass to addAll.
        if (persistedChartsLoaded) {
            logger.debug("Skipping persistent chart load, charts have already been loaded from local disk or from a redundant peer.");
            return Collections.emptyList();
        }

        List<UUID> chartInstanceIds = new ArrayList<>();
        // Every instance is built and registered before any is started or paused. This lets
        // enclosing-step instance ids be restored into parent charts before anything runs.
        List<InitChartInstance> initCharts = new ArrayList<>();

        // Any old .sfc files just get deleted
        File[] xmlFiles = sfcHome.listFiles(
            pathname -> pathname.getPath().endsWith(".sfc")
        );
        // delete any left over old sfc file format
        if (xmlFiles != null && xmlFiles.length > 0) {
            // Files with the .sfc extension are deleted unread. Only protobuf files are loaded.
            deleteXmlCharts(xmlFiles);
        }

        // load the ones in the new sfc format

        File[] protoFiles = sfcHome.listFiles(
            pathname -> pathname.getPath().endsWith(PERSISTED_SFC_EXTENSION)
        );
        if (protoFiles != null && protoFiles.length > 0) {
            // initProtoCharts deletes each file it reads, so a chart is restored from disk at most
            // once.
            initCharts.addAll(initProtoCharts(protoFiles));
        }
        for (InitChartInstance initChart : initCharts) {
            // Ids of all built instances are returned, including enclosed charts that are not
            // started here. Run-always startup uses them as exclusions.
            chartInstanceIds.add(initChart.instance.getInstanceId());
            // "EnclosingStep" as startedBy marks a chart that was launched by a parent chart's
            // enclosing step.
            if ("EnclosingStep".equals(initChart.startedBy)) {
                // If this enclosed chart was in the paused state when shut down, put it back in that state
                // Otherwise don't start it here, the chart will be started when the parent chart's appropriate enclosing step is started
                if (initChart.persistedChartState == ChartStateEnum.Paused) {
                    initChart.instance.initPaused();
                }
                else {
                    logger.debug("Persisted chart '{}' has been loaded and will be started later by an EnclosingStep", initChart.chartPath);
                }
            }
            else {
                // This chart has the potential to contain enclosed charts, so we need to restore their instance Ids to the correct enclosing steps
                if (!initChart.enclosingChartsMap.isEmpty()) {
                    // Keys are the element ids of enclosing steps, and values are the instance ids
                    // of the charts those steps enclose.
                    Set<UUID> enclosingStepIds = initChart.enclosingChartsMap.keySet();

                    // Walk the chart definition to find the enclosing steps which have matching element IDs
                    for (ElementDefinition definition : ElementDefinitions.walk(initChart.instance.getChartDefinition().getBeginElement())) {
                        UUID definitionId = definition.getElementId();
                        if (enclosingStepIds.contains(definitionId)) {
                            // The cast assumes that any element whose id is a key in the map is a
                            // StepContainer.
                            StepContainer sc = (StepContainer)initChart.instance.getElement(definitionId);
                            // Stores the enclosed chart's instance id under "instanceId" in that
                            // step's scope.
                            sc.getScopeContext().getStepScope().put("instanceId", initChart.enclosingChartsMap.get(definitionId));
                        }
                    }
                }
                // A regular chart may need to be restored to a paused state after initialization, otherwise it can be started
                if (initChart.persistedChartState == ChartStateEnum.Paused) {
                    initChart.instance.initPaused();
                }
                else {
                    logger.info("Starting persisted chart: '{}'", initChart.chartPath);
                    // Parents are started only here, after all enclosed charts from the same batch
                    // already exist in the maps.
                    initChart.instance.start();
                }
            }
        }

        // Set even when no files were found, so a later activation does not read the directory
        // again.
        persistedChartsLoaded = true;
        return chartInstanceIds;
    } // initPersistedCharts()

    private void deleteXmlCharts( File[] files ) {
        for ( File file : files ) {
            try {
                Files.delete( file.toPath() );
            } catch ( IOException e ) {
                logger.error( "Unable to delete .sfc file: {}", file, e );
            }
        }
    }

    /**
     * Each file is deleted after reading, whether or not it deserialized. The exception is an
     * IOException while reading, where continue skips the delete and leaves the file for
     * shutdown's sweep.
     */
    private List<InitChartInstance> initProtoCharts( File[] files ) {
        List<InitChartInstance> initCharts = new ArrayList<>( files.length );

        for ( File file : files ) {
            PersistedChart persistedChart = null;
            try ( FileInputStream fis = new FileInputStream( file ) ) {
                // Parses the raw protobuf message from the stream before converting it to a
                // PersistedChart.
                PersistedChartProto.PersistedChartPB pb = PersistedChartProto.PersistedChartPB.parseFrom( fis );
                persistedChart = protoSerializer.fromProtobufMessage( pb );
            } catch ( IOException e ) {
                logger.error( "Error reading persisted chart file '{}'", file.getAbsolutePath(), e );
                continue;
            } catch ( ProtobufDeserializationException e ) {
                // A deserialization failure falls through with persistedChart still null. That
                // case is logged below and the file is still deleted.
                logger.error( "Error deserializing persisted chart file '{}'", file.getAbsolutePath(), e );
            }

            // If a exception occurred deserializing, the persisted chart will still be null
            if ( persistedChart == null ) {
                logger.warn( "Persisted chart from file '{}' was null after loading, it cannot be processed", file.getAbsolutePath() );
            }
            else {
                // Empty results for duplicates, terminal states or failed compiles are dropped
                // without stopping the loop.
                Optional<InitChartInstance> opt = newInitChartInstance( persistedChart );
                opt.ifPresent( initCharts::add );

                if ( logger.isDebugEnabled() ) {
                    logger.debug( String.format( "Loaded persisted chart instance (id='%s', path='%s')",
                        persistedChart.getInstanceId(), persistedChart.getChartPath() ) );
                }
            }

            try {
                Files.delete( file.toPath() );
            } catch ( IOException e ) {
                logger.error( "Unable to delete sfc .proto file '{}'", file, e );
            }
        } // for ( File file : files )

        return initCharts;
    }

    /**
     * Returns empty for a null snapshot, for an instance id already in chartsByInstanceId, for a
     * terminal saved state, or when initPersistedChart returns null. Otherwise it returns the
     * registered instance together with the saved path, startedBy, state and enclosing map that
     * initPersistedCharts needs.
     */
    private Optional<InitChartInstance> newInitChartInstance( PersistedChart persistedChart ) {
        Optional<InitChartInstance> opt = Optional.empty();
        if ( persistedChart == null ) {
            return opt;
        }

        UUID instanceId = persistedChart.getInstanceId();
        if ( chartsByInstanceId.containsKey( instanceId ) ) {
            logger.debug( "Chart {} with instance id {} was already created, it will not be loaded from the persisted state",
                persistedChart.getChartPath(), instanceId );
        }
        else {
            ChartStateEnum previousState = persistedChart.getChartState();
            if ( previousState.isTerminal() ) {
                logger.info( "Chart {} was in state {} at the time of persistence, it will not be started now",
                    persistedChart.getChartPath(), previousState );
            }
            else {
                // true registers the instance in both maps right away, before initPersistedCharts
                // decides whether to start or pause it.
                ChartInstance instance = initPersistedChart( persistedChart, true );
                if (instance != null) {
                    opt = Optional.of( new InitChartInstance( instance, persistedChart.getChartPath(),
                        persistedChart.getStartedBy(), persistedChart.getChartState(), persistedChart.getEnclosingChartMap() ) );
                }
            }
        }

        return opt;
    } // newInitChartInstance(PersistedChart)

    @Nullable
    ChartInstance initPersistedChart( PersistedChart persistedChart, boolean registerChartNow ) {
        return initPersistedChart(persistedChart, registerChartNow, Optional.empty());
    } // initPersistedChart(PersistedChart, boolean)

    @Nullable
    ChartInstance initPersistedChart( PersistedChart persistedChart, boolean registerChartNow, Optional<List<UUID>> alternateStartElementIds) {
        ChartInstance instance = null;
        ResourceId resourceId = persistedChart.getResourceId();
        // The lookup runs against a fresh copy built from compilations. A failed compilation has a
        // null definition, so it also leads to compiling from the snapshot.
        ChartDefinition def = getChartDefinitions().get(resourceId);

        if (def == null) {
            // Compiles the snapshot's own chart model together with its virtual steps, so the
            // chart can be rebuilt without its project resource.
            ChartCompilationResults results = new ChartCompiler(persistedChart.getChartModel(),
                GatewayStepRegistry.get(), persistedChart.getVirtualSteps()).compile();
            if (!results.isSuccessful()) {
                logger.error( "Chart resource '{}' could not be compiled: {}",
                    resourceId, results );
                return null;
            }

            def = results.getChartDefinition();
            getChartDefinitions().put(resourceId, def);
        }

        if (ChartExecutionMode.RunAlways == def.getExecutionMode()) {
            // Don't start a second instance of this chart *if* one is already running from the project
            // If another instance is both running AND not terminal, this chart should not be started
            ChartInstance existing = chartsByInstanceId.get(persistedChart.getInstanceId());
            // A terminal instance under the same id does not block the restore.
            // registerChartInstance later replaces it in chartsByInstanceId.
            if (existing != null && !existing.getChartState().isTerminal()) {
                logger.debug("A RunAlways instance of the passed chart '{}' is already active, and will not be created again here",
                    persistedChart.getInstanceId());
                return null;
            }
        }

        // Restore the variable context of the serialized chart
        // If the caller specifies an element to start, remove any "active" steps that aren't the element being started
        //  The "activeSteps" object in the chart scope is a PyChartScope
        PyFunctionalChartScope chartScope = new PyFunctionalChartScope(persistedChart.getChartScope().getMap());
        // An explicit alternate list takes priority over the snapshot's current elements. An empty
        // alternate list, as cancelMaybeRegisterChart passes, is still present, so every
        // activeSteps entry is removed. With no alternate and null current elements the result is
        // empty and activeSteps is left alone.
        Optional<List<UUID>> startElementIds = Optional.ofNullable(
            alternateStartElementIds.orElse(persistedChart.getCurrentElementIds()));
        if (startElementIds.isPresent() && chartScope.containsKey("activeSteps")) {
            // If the chart needs to start at a particular element, and has active steps in the variable scope, remove any activeSteps
            //  that aren't the one being started, otherwise they'd deactivate immediately and end up in "Complete" state.
            PyChartScope activeSteps = (PyChartScope) chartScope.get("activeSteps");

            List<String> startElements = startElementIds.get().stream().map(UUID::toString).toList();
            // Keys are collected first and removed afterwards so the key set is not changed while
            // it is iterated. Example: activeSteps holds A and B and the start list is [B], so A
            // is removed and B stays.
            List<String> toRemove = new ArrayList<>();
            for (Object key : activeSteps.keySet()) {
                if (!startElements.contains(key.toString())) toRemove.add(key.toString());
            }
            toRemove.forEach(activeSteps::remove);
        }

        // Create a new chart instance for this chart
        String redundantRole = "";
        if (context.getRedundancyManager().isRedundancyEnabled()) {
            redundantRole = context.getRedundancyManager().isMaster() ? "master" : "backup";
        }

        // The snapshot's instance id is reused, so the restored chart keeps the id that parent
        // step scopes and peers refer to.
        instance = new ChartInstance.ChartInstanceBuilder()
            .gatewayContext(context)
            .chartPath(persistedChart.getChartPath())
            .chartDefinition(def)
            .chartScope(Optional.of(chartScope))
            .startElementIds(startElementIds)
            .instanceId(persistedChart.getInstanceId())
            .redundantRole(redundantRole)
            .resourceId(persistedChart.getResourceId())
            .startedBy(persistedChart.getStartedBy())
            .previousPersistedState(Optional.of(persistedChart.getChartState()))
            .build();

        // activateRedundantCharts passes false so the failover script can run before the instance
        // appears in the maps.
        if (registerChartNow)
        {
            this.registerChartInstance(instance);
        }

        return instance;
    } // initPersistedChart(PersistedChart, boolean, Optional)

    /**
     * Register the specified chart instance with the manager. The chart will also be added to all corresponding
     * internal maps and get tracked for completion.
     *
     * @param instance the chart instance to be added to internal structures
     */
    public void registerChartInstance(ChartInstance instance)
    {
        // A live instance under the same id is cancelled, then replaced in chartsByInstanceId and
        // marked inactive. This method does not remove the old instance from chartsByResourceId,
        // so both entries sit under the resource id until the old one's completion hook removes
        // it.
        if ( chartsByInstanceId.containsKey(instance.getInstanceId())) {
            // The chartInstance is already active in the map!
            logger.debug("Chart instance {} is already in map! It will be cancelled before adding the replacement instance", instance.getInstanceId());
            chartsByInstanceId.get(instance.getInstanceId()).cancel();
        }
        // Routes this instance's observer callbacks to this manager.
        instance.setParentObserver(this);
        ChartInstance previousInstance = chartsByInstanceId.put(instance.getInstanceId(), instance);
        if(previousInstance != null) {
            previousInstance.setActive(false);
        }
        // The multimap accepts several instances per resource id, one entry per registration.
        chartsByResourceId.put( instance.getResourceId(), instance );
        logger.debug("Chart instance {} has been added to map", instance.getInstanceId());

        // Remove chart instance when finished
        instance.completionFuture().thenAccept(this::cleanupCompletedChart);
    } // registerChartInstance(ChartInstance)

    /**
     * Reads each resource's sfc.xml, parses and compiles it, and stores success or failure under
     * the resource id, replacing any earlier result for that id. Read or parse errors are only
     * logged, so an earlier compilation for that resource stays in place.
     */
    private void compileChartResources(List<Resource> resources, RuntimeResourceCollection project) {
        for (Resource resource : resources) {
            try {
                // Missing or empty data is turned into an IOException so it takes the same logging
                // path as read errors.
                ImmutableBytes data = resource.getData("sfc.xml")
                        .filter(ImmutableBytes::hasBytes)
                        .orElse(null);

                if (data == null) {
                    throw new IOException(String.format("No data found for resource '%s'", resource.getResourcePath()));
                }

                ChartUIModel model = ChartUIModel.fromXml(data.getBytesAsStream(), GatewayStepRegistry.get());

                // The third argument is passed as true here. initPersistedChart passes the
                // snapshot's virtual steps in that position instead.
                ChartCompiler compiler = new ChartCompiler(model, GatewayStepRegistry.get(), true);

                ChartCompilationResults results = compiler.compile();

                if (results.isSuccessful()) {
                    ChartDefinition definition = results.getChartDefinition();
                    // Records whether the owning project is runnable. startRunAlwaysCharts refuses
                    // successful RunAlways charts from projects that are not.
                    ChartCompilation success = ChartCompilation.success(definition, project.isRunnable());
                    compilations.put(resource.getResourceId(), success);
                } else {
                    // Failures keep the model's execution mode, so status entities can still show
                    // a mode for charts that did not compile.
                    ChartCompilation failure = ChartCompilation.failure(results.getErrors(), model.getExecutionMode());
                    compilations.put(resource.getResourceId(), failure);
                }
            } catch (IOException | XmlParseException e) {
                logger.error("Error deserializing resource: {}", resource, e);
            }
        } // for()
    }

    /**
     * For each resource whose compilation succeeded, is RunAlways and is runnable, cancels its
     * tracked instances that are not in exclude, and builds a new instance unless one of them was
     * excluded. New instances are registered at once but started together in one task. Example:
     * existing X (excluded) and Y give Y cancelled and no new instance, because X counts as
     * already started.
     */
    private void startRunAlwaysCharts(List<Resource> resources, List<UUID> exclude) {
        // During an expired trial nothing starts and runAlwaysChartsStarted stays unchanged.
        if (trialExpired) {
            return;
        }

        List<ChartInstance> toStart = new ArrayList<>();

        for (Resource resource : resources) {
            ResourceId resourceId = resource.getResourceId();
            String chartPath = ResourceUtil.subPath(resource);

            ChartCompilation compilation = compilations.get(resourceId);

            if (compilation != null) {
                // Callable charts and charts from non-runnable projects fall through without a log
                // line. Only failed compilations are warned about.
                if (compilation.getMode() == ChartExecutionMode.RunAlways && compilation.isSuccessful() && compilation.isRunnable) {
                    List<ChartInstance> existing = chartsByResourceId.get(resourceId);

                    boolean alreadyStarted = false;

                    if (!existing.isEmpty()) {
                        for (ChartInstance instance : existing) {
                            if (exclude.contains(instance.getInstanceId())) {
                                alreadyStarted = true;
                            }
                            else {
                                instance.cancel(); // kill any existing instances
                            }
                        }
                    }

                    if (!alreadyStarted) {
                        ChartInstance instance = new ChartInstance.ChartInstanceBuilder()
                            .gatewayContext(context)
                            .chartPath(chartPath)
                            .chartDefinition(compilation.getDefinition())
                            .resourceId(resource.getResourceId())
                            .startedBy("system")
                            .build();

                        instance.setParentObserver(this);

                        // Registered before the start task runs, so lookups by id work as soon as
                        // the chart starts. The completion hook is attached in the task rather
                        // than through registerChartInstance.
                        chartsByResourceId.put(resourceId, instance);
                        chartsByInstanceId.put(instance.getInstanceId(), instance);

                        toStart.add(instance);

                        logger.debug("Added run-always chart '[{}]{}', it will be started now", resource.getCollectionName(), chartPath);
                    }

                } else if (!compilation.isSuccessful()) {
                    logger.warn("Cannot start run-always chart '[{}]{}', invalid definition: {}",
                        resource.getCollectionName(), chartPath,
                        compilation.getErrors() == null ? "unknown error" : compilation.getErrors().toString()
                    );
                }

            } else {
                logger.warn("Cannot start chart '[{}]{}'. Compiled chart definition not found.",
                    resource.getCollectionName(),
                    chartPath);
            } // if()
        } // for()

        // All collected charts are started in a single task on the execution manager. Each
        // completion hook is attached just before that chart's start.
        context.getExecutionManager().executeOnce(() -> {
            for (ChartInstance chartInstance : toStart) {
                chartInstance.completionFuture()
                    .thenAccept(this::cleanupCompletedChart);
                chartInstance.start();
            }
        });

        // Set even when toStart is empty, as long as the trial check passed.
        this.runAlwaysChartsStarted = true;

    } // startRunAlwaysCharts(List<Resource>, List<UUID>)

    @Override
    public UUID startChart(String projectName, String chartPath, Map<String, Object> parameters, String user) throws Exception {
        // Starts a top-level chart with no parent context.
        return startChart(projectName, chartPath, parameters, user, null);
    } // startChart(String, String, Map, String)

    @Override
    public UUID startChart(String projectName, String chartPath, Map<String, Object> parameters, String user, @Nullable ChartContext parentContext) throws Exception {
        // An expired trial blocks every requested start with a checked exception naming the chart
        // path.
        if (trialExpired) {
            throw new Exception(String.format("Trial expired; chart not started: '%s'", chartPath));
        }

        // A missing project throws ResourceCollectionNotFoundException, and validateOrThrow may
        // throw for a project that does not validate.
        ResourceCollection project = context.getProjectManager().find(projectName, 7)
                .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                .validateOrThrow();

        // The resource id is built from the project name, the chart resource type and the
        // requested chart path.
        Resource resource = project.getResource(new ResourceId(project.getName(), ChartUIModel.RESOURCE_TYPE, chartPath))
            .orElseThrow(() -> new Exception(String.format("Chart not found: '%s'", chartPath)));

        // A resource that exists but has no compilation entry, such as one whose XML failed to
        // parse, is reported as not found in the project.
        ChartCompilation compilation = compilations.get(resource.getResourceId());
        if (compilation == null) {
            throw new Exception(String.format("Chart '%s' not found in project '%s'", chartPath, projectName));
        }
        if (!compilation.isSuccessful()) {
            throw new Exception(String.format("Cannot start chart '%s', invalid definition: %s",
                chartPath,
                compilation.getErrors() == null ? "unknown error" : compilation.getErrors().toString()
            ));
        }
        ChartDefinition definition = compilation.getDefinition();

        // Only Callable charts may be started on request. RunAlways charts are started by
        // startRunAlwaysCharts.
        if (definition.getExecutionMode() != ChartExecutionMode.Callable) {
            throw new Exception("Cannot start chart with ChartExecutionMode=" + definition.getExecutionMode());
        }

        // If a start element ID is given, use that as the element to start at
        Object elementArg = parameters.remove("__startElement");
        // "__startElement" is removed from the caller's own map so it does not become a chart
        // variable. A value that is not a UUID string makes UUID.fromString throw
        // IllegalArgumentException before anything is registered.
        Optional<List<UUID>> startElement = elementArg != null ?
            Optional.of(Collections.singletonList(UUID.fromString(elementArg.toString()))) :
            Optional.empty();

        // stuff `parameters` into a PyFunctionalChartScope, since this is the base scope for values passed
        // into the chart
        PyFunctionalChartScope chartScope = new PyFunctionalChartScope();
        // Each remaining parameter becomes a chart variable. "parent" defaults to None when the
        // caller did not supply it.
        parameters.forEach(chartScope::setVariable);

        if ( !chartScope.containsKey( "parent" ) ) {
            chartScope.setVariable( "parent", Py.None );
        }

        // A requested chart always gets a new random instance id, unlike restored charts, which
        // reuse their saved id.
        UUID instanceId = UUID.randomUUID();

        String redundantRole = "";
        if (context.getRedundancyManager().isRedundancyEnabled()) {
            redundantRole = context.getRedundancyManager().isMaster() ? "master" : "backup";
        }

        ChartInstance instance = new ChartInstance.ChartInstanceBuilder()
            .gatewayContext(context)
            .parentContext(parentContext)
            .chartPath(chartPath)
            .chartDefinition(definition)
            .chartScope(Optional.of(chartScope))
            .startElementIds(startElement)
            .instanceId(instanceId)
            .redundantRole(redundantRole)
            .resourceId(resource.getResourceId())
            .startedBy(user)
            .build();

        try (MDCUtils.MDCCloseable ignored = instance.getLogDetails()) {
            instance.setParentObserver(this);
            // Registered in both maps before start, so callbacks fired during start, such as
            // onBeforeChartStart's status lookup, find the instance by id.
            chartsByResourceId.put(resource.getResourceId(), instance);
            chartsByInstanceId.put(instance.getInstanceId(), instance);

            // Appends "-master" or "-backup" to the logged id only when a redundant role is set.
            String redundantRoleStr = StringUtils.isBlank(redundantRole) ? StringUtils.EMPTY : "-" + redundantRole;
            logger.debug("Starting chart '{}', instance id: '{}'. User: {}, parameters: {}",
                chartPath, instance.getInstanceId() + redundantRoleStr, user, parameters);

            // Remove chart instance when finished
            instance.completionFuture().thenAccept(completed -> {
                logger.debug("Chart finished. Path: '{}'", chartPath);
                cleanupCompletedChart(completed);
            });

            instance.start();

            // The id is returned right after start is called, so the caller can control the chart
            // by it at once.
            return instance.getInstanceId();
        }
    } // startChart(String, String, Map, String, ChartContext)

    @Override
    public void cancelChart(UUID instanceId) {
        // Unknown ids are ignored without logging. Cleanup is left to the completion hook.
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                logger.debug("Chart canceled. Path: '{}', instance id: '{}'",
                    instance.getChartPath(), instance.getInstanceId());
                instance.cancel();
            }
        }
    } // cancelChart(UUID)

    @Override
    public void pauseChart(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        // Only charts in Running state pause. Any other state, or an unknown id, only logs a
        // warning.
        if (instance != null && instance.getChartState() == ChartStateEnum.Running) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                logger.debug("Chart paused. Path: '{}', instance id: '{}'",
                    instance.getChartPath(), instance.getInstanceId());
                instance.pause();
            }
        } else {
            logger.warn("Pause request received for chart '{}', but chart {}",
                instanceId,
                instance == null ? "is not present." : "is not currently running.");
        }
    } // pauseChart(UUID)

    /**
     * Stops recording at once but delays map removal by removalDelay, so status queries can still
     * find the finished chart. Removal goes through the values views, removing entries whose value
     * equals this instance rather than removing by key.
     */
    private void cleanupCompletedChart(ChartInstance completed) {
        recorder.get().finishRecording(completed.getInstanceId());

        // Don't remove the chart completely yet, it stays available until the removal delay has passed
        context.getExecutionManager().executeOnce(
            () -> {
                chartsByInstanceId.values().remove(completed);
                chartsByResourceId.values().remove(completed);

                // The peer is told about the removal only for charts that need redundant sync.
                if (completed.needsRedundantSync()) {
                    logger.debug("Synchronizing deletion of chart instance '{}' to inactive redundant node", completed.getInstanceId());
                    redundancySyncProvider.onChartComplete();
                }
            },
            this.removalDelay
        );
    } // cleanupCompletedChart(ChartInstance)

    @Override
    public void resumeChart(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        // canBeResumed decides. Other states and unknown ids are ignored without logging.
        if (instance != null && instance.getChartState().canBeResumed()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                instance.resume();
            }
        }
    } // resumeChart(UUID)

    @Override
    public void debugStep(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        // Debug stepping only acts while the chart is running. Unknown ids are ignored.
        if (instance != null && instance.isRunning()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                instance.debugStep();
            }
        }
    } // debugStep(UUID)

    @Override
    public void debugResume(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        // Same guard as debugStep: running charts only, unknown ids ignored.
        if (instance != null && instance.isRunning()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                instance.debugResume();
            }
        }
    } // debugResume(UUID)

    /**
     * Pairs a registered instance with the state it should enter, so starting waits until all peer
     * snapshots have been built.
     */
    private record ToStart(ChartStateEnum initState, ChartInstance chartInstance) {}

    /**
     * Turns the peer snapshots in redundantCharts into live instances when this node becomes
     * active. Each non-canceled snapshot is built unregistered, and its failover script chooses
     * cancel, restart, goto or default. Kept instances are registered, then started or paused in a
     * second pass. Returns a mutable id list that transitionToActive extends with persisted chart
     * ids.
     */
    private List<UUID> activateRedundantCharts()
    {
        List<UUID> chartIds = new ArrayList<>();
        // Once a enclosing chart is cancelled, its enclosing charts must be cancelled as well, regardless of what the persisted chart state data is for them
        // If a parent chart was cancelled and the persisted state for one of its enclosed charts reads as 'Running' or 'Paused', we need to skip that enclosed chart
        List<UUID> cancelledEnclosedIds = new ArrayList<>();

        List<ToStart> toStart = new ArrayList<>();

        // We need to start the parent charts first (the non-enclosed ones), so that the enclosing step variables get restored when the enclosed chart is started (within appropriate parent chart)
        List<PersistedChart> sortedCharts = redundantCharts.values().stream().sorted( (chart1, chart2) -> {
            if ("EnclosingStep".equals(chart1.getStartedBy()) && !"EnclosingStep".equals(chart2.getStartedBy())) {
                return 1;
            }

            if (!"EnclosingStep".equals(chart1.getStartedBy()) && "EnclosingStep".equals(chart2.getStartedBy())) {
                return -1;
            }

            return 0;
        } ).toList();

        // Initialize a chart from each data instance that was sent over
        for (PersistedChart persistedChart : sortedCharts) {
            // Collapses the peer's state into Starting, InitPaused or Canceled. Canceled snapshots
            // are skipped entirely.
            ChartStateEnum initState = getRedundantChartInitState(persistedChart.getChartState());
            if ( ChartStateEnum.Canceled == initState) {
                continue;
            }
            // The list grows while the loop runs. Because parents are processed first, an enclosed
            // chart named in its parent's toCancel list is skipped and never built.
            if (cancelledEnclosedIds.contains(persistedChart.getInstanceId()))
            {
                // This process needs to handle cases of nested enclosing charts
                // Say chart 'A' is a parent with an enclosing step and 'B' is a enclosed chart
                // If chart 'A' is cancelled during sync, chart 'B' must also be cancelled regardless of the sync data
                logger.debug("Redundant chart '{}' with instance id '{}' is running as an enclosed chart, and will not be started here. " +
                    "It will be started when the parent chart's enclosing step starts.",
                    persistedChart.getChartPath(), persistedChart.getInstanceId());
            }
            else
            {
                // Built unregistered so the failover script can decide before the instance is
                // visible in the maps.
                ChartInstance instance = initPersistedChart(persistedChart, false);
                if (instance != null)
                {
                    // chart instance has not been registered (this param in initPersistedChart call = false)

                    // Chart can either just be added to the chart instances map so that the UI client can see it, or, an enclosing chart
                    // can damage/delete its enclosed charts during its failover logic and that needs to be communicated back to the backup node
                    ChartInstance.RestartAction restartAction = instance.runRedundancyFailoverScript();
                    // CANCEL: the unregistered instance and the listed enclosed charts are
                    // cancelled where they are found in chartsByInstanceId. The snapshot id is
                    // still added to the returned list.
                    if (ChartInstance.RestartActionType.CANCEL == restartAction.action)
                    {
                        // Chart must be cancelled & removed from map
                        cancelMaybeRegisterChart(persistedChart, instance, restartAction, false);
                        chartIds.add(persistedChart.getInstanceId());
                        cancelledEnclosedIds.addAll(restartAction.toCancel);
                    }
                    else if (ChartInstance.RestartActionType.RESTART == restartAction.action)
                    {
                        // Chart should be cancelled, removed from map, and re-added so it can run it's failover
                        Optional<ChartInstance> opt = cancelMaybeRegisterChart(persistedChart, instance, restartAction, true);
                        opt.ifPresent(registeredChart -> {
                            chartIds.add(persistedChart.getInstanceId());
                            cancelledEnclosedIds.addAll(restartAction.toCancel);
                            toStart.add(new ToStart(initState, registeredChart));
                        });
                    }
                    else if ( restartAction instanceof ChartInstance.GotoAction ) {
                        // Chart should change the current step while initializing
                        cancelledEnclosedIds.addAll(restartAction.toCancel);
                        // GOTO: rebuilt and registered with the goto target as the only start
                        // element, so activeSteps keeps just that step. The first, unregistered
                        // instance is dropped.
                        ChartInstance.GotoAction gotoAction = (ChartInstance.GotoAction) restartAction;
                        instance = initPersistedChart(persistedChart, true,
                            Optional.of(List.of(gotoAction.targetStep)));
                        if (instance != null) {
                            // The rebuilt instance reuses the snapshot's instance id, so this adds
                            // the same id the other branches add.
                            chartIds.add(instance.getInstanceId());
                            toStart.add(new ToStart(initState, instance));
                        }
                    }
                    else
                    {
                        // Register the chart in maps and add it to the start list
                        this.registerChartInstance(instance);
                        chartIds.add(persistedChart.getInstanceId());
                        toStart.add(new ToStart(initState, instance));
                    }
                } // if()
            } // if()
        } // for()

        // Start or pause the newly initialized chart instances now, since the parent-level charts have been guaranteed to be initialized correctly.
        for (ToStart item : toStart) {
            // Canceled snapshots never reach this list, so every other item is InitPaused and goes
            // to initPaused().
            if (ChartStateEnum.Starting == item.initState) {
                logger.debug("Starting registered chart '{}'", item.chartInstance.getInstanceId());
                item.chartInstance.start();
            } else {
                logger.debug("Starting registered chart '{}' in InitPaused mode", item.chartInstance.getInstanceId());
                item.chartInstance.initPaused();
            }
        }

        return chartIds;
    } // activateRedundantCharts()

    /**
     * Maps peer states to three outcomes. Pausing, Paused and InitPaused become InitPaused;
     * Starting, Resuming and Running become Starting. Any other state becomes Canceled, which the
     * caller skips.
     */
    private ChartStateEnum getRedundantChartInitState(ChartStateEnum persistedChartState)
    {
        ChartStateEnum initState;
        if (ChartStateEnum.Pausing == persistedChartState
            || ChartStateEnum.Paused == persistedChartState
            || ChartStateEnum.InitPaused == persistedChartState)
        {
            logger.debug("Chart state on other redundant node was '{}'. The chart will be placed into a paused state now.", persistedChartState);
            initState = ChartStateEnum.InitPaused;
        }
        else if (ChartStateEnum.Starting == persistedChartState
            || ChartStateEnum.Resuming == persistedChartState
            || ChartStateEnum.Running == persistedChartState)
        {
            logger.debug("Chart state on other redundant node was '{}'. The chart will started now.", persistedChartState);
            initState = ChartStateEnum.Starting;
        }
        else
        {
            logger.debug("Chart state on other redundant node was '{}'. The chart will not be started now.", persistedChartState);
            initState = ChartStateEnum.Canceled;
        } // if()

        return initState;
    } // getRedundantChartInitState(ChartStateEnum)

    /**
     * Cancels the instance and every chart id in restartAction.toCancel, removes them from
     * chartsByResourceId, and optionally builds and registers a fresh instance from the snapshot.
     * Returns empty when registerChart is false or the rebuild returns null.
     */
    private Optional<ChartInstance> cancelMaybeRegisterChart(PersistedChart persistedChart, ChartInstance instance, ChartInstance.RestartAction restartAction, boolean registerChart)
    {
        ChartInstance registeredChart = null;
        // Chart and enclosed charts must always be cancelled before failover restart/goto can be evaluated
        cancelChart(instance.getInstanceId());
        chartsByResourceId.remove(instance.getResourceId(), instance);
        for (UUID uuid : restartAction.toCancel) {
            ChartInstance theChart = chartsByInstanceId.get(uuid);
            if (theChart != null) {
                cancelChart(uuid);
                chartsByResourceId.remove(theChart.getResourceId(), theChart);
            } // if()
        } // for()
        if (registerChart)
        {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                // clear out any enclosing charts list
                persistedChart.getEnclosingChartMap().clear();
                // The empty start-element list makes initPersistedChart remove every activeSteps
                // entry from the restored scope.
                registeredChart = initPersistedChart(persistedChart, true, Optional.of(List.of()));
            } // try()
        } // if()

        return Optional.ofNullable(registeredChart);

    } // cancelMaybeRegisterChart(PersistedChart, ChartInstance, RestartAction, boolean)

    @Override
    public void addChartObserver(ChartObserver observer) {
        // Duplicates are not checked, so an observer added twice receives each callback twice.
        chartObservers.add(observer);
    }

    @Override
    public void removeChartObserver(ChartObserver observer) {
        chartObservers.remove(observer);
    }

    @Override
    public void onBeforeChartStart(ChartContext chartContext) {
        // Appends "-" and the role to the logged id only when a redundant role is set.
        String redundantRole = StringUtils.isBlank(chartContext.getRedundantRole()) ? StringUtils.EMPTY : "-" + chartContext.getRedundantRole();
        logger.debug("ChartObserver: onBeforeChartStart({}{})", chartContext.getInstanceId(), redundantRole);

        // External observers are notified before recording and sync, in registration order.
        chartObservers.forEach(o -> o.onBeforeChartStart(chartContext));

        SfcFlightRecorder recorder = this.recorder.get();
        // true includes the serialized chart model, so the recording starts with the chart layout.
        // An instance not yet in chartsByInstanceId yields empty and no recording begins.
        Optional<ChartStatus> status = getChartStatus(chartContext.getInstanceId(), true);
        status.ifPresent(recorder::beginRecording);

        // Chart start needs to be synchronized to the inactive peer
        if (chartContext instanceof ChartInstance)
        {
            // Only ChartInstance contexts can request sync. Other ChartContext implementations
            // notify observers and the recorder but never trigger a peer update.
            if (((ChartInstance) chartContext).needsRedundantSync())
            {
                redundancySyncProvider.onChartChange();
            }
        }
    }

    @Override
    public void onChartStateChange(UUID instanceId, ChartStateEnum previousState, ChartStateEnum currentState) {
        logger.debug("ChartObserver: onChartStateChange({}, {}->{})", instanceId, previousState, currentState);

        chartObservers.forEach(o -> o.onChartStateChange(instanceId, previousState, currentState));

        SfcFlightRecorder recorder = this.recorder.get();
        // Events are recorded only for charts whose recording began in onBeforeChartStart. The
        // status attached here omits the model.
        if (recorder.isRecording(instanceId)) {
            ChartStatus status = getChartStatus(instanceId, false).orElse(null);
            recorder.recordEvent(instanceId, new ChartStateEvent(
                previousState, currentState, status
            ));
        }

        // Chart state changes need to be synchronized to the inactive peers in order to keep the instances identical so they can successfully failover
        ChartInstance chart = getChart(instanceId);
        // Every chart-level state change of a syncing chart triggers a full sync to the peer.
        if (chart.needsRedundantSync())
        {
            logger.debug("Synchronizing chart state '{}' to inactive redundant node", currentState);
            redundancySyncProvider.onChartChange();
        }

    } // onChartStateChange(UUID, ChartStateEnum, ChartStateEnum)

    @Override
    public void onElementStateChange(UUID chartInstanceId, UUID elementId,
                                     ElementStateEnum previousState, ElementStateEnum currentState) {
        logger.debug("ChartObserver: onElementStateChange({}, {}->{})", elementId, previousState, currentState);

        // Observers get every element transition, even those that do not trigger sync below.
        chartObservers.forEach(o -> o.onElementStateChange(chartInstanceId, elementId, previousState, currentState));

        SfcFlightRecorder recorder = this.recorder.get();
        // The status is fetched without the model for each recorded element event.
        if (recorder.isRecording(chartInstanceId)) {
            recorder.recordEvent(chartInstanceId, new ElementStateEvent(
                elementId,
                previousState,
                currentState,
                getChartStatus(chartInstanceId, false).orElse(null)
            ));
        }

        // Chart state changes need to be synchronized to the inactive peers in order to keep the instances identical so they can successfully failover
        // Only redundantly sync element state changes where either step or parallel begins activating, or a step/parallel has completely deactivated
        // This will ensure that any chart variables which are changed during a step/parallel pass will get synchronized when that step/parallel deactivates
        ChartInstance chartInstance = getChart(chartInstanceId);
        if (chartInstance.needsRedundantSync())
        {
            logger.debug("Synchronizing chart state '{}' to inactive redundant node", currentState);
            // Only Inactive to Activating and Deactivating to Inactive trigger sync, and only for
            // Step or Parallel elements. Example: a step moving from Activating to Active does not
            // sync.
            if (( previousState == ElementStateEnum.Inactive && currentState == ElementStateEnum.Activating )
                 || ( previousState == ElementStateEnum.Deactivating && currentState == ElementStateEnum.Inactive ))
            {
                ChartElement element = chartInstance.getElement(elementId);
                if ( ElementDefinition.ElementType.Step == element.getDefinition().getElementType()
                        || ElementDefinition.ElementType.Parallel == element.getDefinition().getElementType() ) {
                    logger.debug("Synchronizing element state '{}' and chart variables for step [{}] to inactive redundant node", currentState, elementId);
                    redundancySyncProvider.onChartChange();
                }
            }
        }

    } // onElementStateChange(UUID, UUID, ElementStateEnum, ElementStateEnum)

    /**
     * A null map is a no-op and a non-mapping object throws. Each key is written into the chart
     * scope, overwriting existing variables. Unknown or terminal charts are ignored.
     */
    @Override
    public void setVariables(UUID instanceId, PyObject variableMap) {
        if (variableMap == null) {
            return;
        }

        if (!variableMap.isMappingType()) {
            throw new IllegalArgumentException("Must use a dictionary to update chart variables.");
        }

        ChartInstance instance = chartsByInstanceId.get(instanceId);

        if (instance != null && !instance.getChartState().isTerminal()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                logger.debug("SetVariables called for chart '{}': {}", instanceId, variableMap);

                PyChartScope scope = instance.getChartScope();
                // asIterable over a mapping yields its keys, and __finditem__ fetches each value.
                for (PyObject key : variableMap.asIterable()) {
                    scope.__setitem__(key, variableMap.__finditem__(key));
                }
            }
        }
    } // setVariables(UUID, PyObject)

    /**
     * Same guards as the chart-level variant, but the values go to the named step through
     * setStepVariables.
     */
    @Override
    public void setVariables(UUID instanceId, UUID stepId, PyObject variableMap) {
        if (variableMap == null) {
            return;
        }

        if (!variableMap.isMappingType()) {
            throw new IllegalArgumentException("Must use a dictionary to update chart variables.");
        }

        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null && !instance.getChartState().isTerminal()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails()) {
                logger.debug("SetVariables called for step '{}' in chart '{}': {}", stepId, instanceId, variableMap);
                instance.setStepVariables(stepId, variableMap);
            }
        }
    } // setVariables(UUID, UUID, PyObject)

    /**
     * Returns a snapshot of every tracked instance, including finished ones still inside the
     * removal delay, so "running" here means tracked. It reads each chart's key parameter while
     * holding the multimap lock.
     */
    @Override
    @Nonnull
    public List<ChartInfo> getRunningCharts() {
        List<ChartInfo> runningCharts = Lists.newArrayList();
        synchronized(chartsByResourceId) {
            for (Map.Entry<ResourceId, ChartInstance> entry : chartsByResourceId.entries()) {
                ResourceId resourceId = entry.getKey();
                ChartInstance instance = entry.getValue();

                Optional<String> keyParamName = instance.getChartDefinition().getKeyParamName();
                // A key parameter name with no value in scope maps to an empty Optional, and then
                // to null in ChartInfo.
                Optional<Object> keyParamValue = keyParamName.map(n -> instance.getChartScope().get(n));

                ChartInfo chartInfo = new ChartInfo(
                    resourceId,
                    instance.getInstanceId(),
                    instance.getChartPath(),
                    instance.getStartDate(),
                    instance.getStartedBy(),
                    instance.getChartState(),
                    keyParamName.orElse(null),
                    keyParamValue.orElse(null)
                );

                runningCharts.add(chartInfo);
            }
        }

        return runningCharts;
    } // getRunningCharts()

    @Override
    public List<ChartInfo> getRunningCharts(String chartPath) {
        // Chart paths are matched ignoring case.
        return getRunningCharts()
            .stream()
            .filter(ci -> ci.getChartPath().equalsIgnoreCase(chartPath))
            .collect(Collectors.toCollection(ArrayList::new));
    } // getRunningCharts(String)

    @Override
    public List<ChartInfo> getRunningCharts(ResourceId resourceId) {
        // Filters the full snapshot by resource id, using Objects.equals so a null argument
        // matches only null ids.
        return getRunningCharts()
            .stream()
            .filter(ci -> Objects.equals(ci.getResourceId(), resourceId))
            .collect(Collectors.toCollection(ArrayList::new));
    } // getRunningCharts(ResourceId)

    /**
     * Snapshots each tracked instance whose definition enables redundant sync. This is the state
     * this node sends to its peer.
     */
    List<PersistedChart> getActiveRedundantCharts()
    {
        List<PersistedChart> runningCharts = Lists.newArrayList();
        synchronized(chartsByResourceId) {
            for (Map.Entry<ResourceId, ChartInstance> entry : chartsByResourceId.entries()) {
                ChartInstance instance = entry.getValue();
                if (instance.getChartDefinition().isRedundantSync())
                {
                    PersistedChart pc =  PersistedChart.fromChart(instance);

                    runningCharts.add(pc);
                }
            }
        }

        return runningCharts;
    } // getActiveRedundantCharts()

    /**
     * Copy of the peer snapshots held on this node. Later changes to redundantCharts do not alter
     * the returned list.
     */
    List<PersistedChart> getInactiveRedundantCharts()
    {
        return redundantCharts.values().stream().toList();
    } // getInactiveRedundantCharts()

    /**
     * Builds a fresh HashMap on every call. Failed compilations appear with a null definition, and
     * changes to the returned map do not reach compilations.
     */
    public Map<ResourceId, ChartDefinition> getChartDefinitions() {
        Map<ResourceId, ChartDefinition> definitions = new HashMap<>();
        compilations.forEach((id, compilation) -> definitions.put(id, compilation.getDefinition()));
        return definitions;
    } // getChartDefinitions()

    /**
     * Retrieve a {@link List} of the {@link ChartInstance} with the
     * corresponding id
     *
     * @param id - the {@link ResourceId} of a running chart.
     * @return - a list of the instances
     */
    public List<ChartInstance> getInstancesForId(ResourceId id) {
        // Copies the multimap's live view, so the caller's list does not change as instances are
        // added or cleaned up.
        return new ArrayList<>(chartsByResourceId.get(id));
    } // getInstancesForId(ResourceId)

    public Optional<PyChartScope> getChartScope(UUID instanceId) {
        // A null id returns empty instead of reaching ConcurrentHashMap.get, which throws on null
        // keys.
        ChartInstance instance = instanceId == null ? null : chartsByInstanceId.get(instanceId);

        if (instance == null) {
            return Optional.empty();
        }

        return Optional.of(instance.getChartScope());
    } // getChartScope(UUID)

    /**
     * Returns empty for a null or unknown id. Model serialization failure leaves the model null,
     * and a scope snapshot failure is replaced by a JSON object with the exception text under
     * "error".
     */
    public Optional<ChartStatus> getChartStatus(UUID instanceId, boolean includeModel) {
        ChartInstance instance = instanceId == null ? null : chartsByInstanceId.get(instanceId);

        if (instance == null) {
            return Optional.empty();
        }

        byte[] serializedModel = null;
        if (includeModel) {
            try {
                ChartUIModel model = instance.getChartDefinition().getModel();
                // The chart UI model is serialized to binary XML only when includeModel is true.
                serializedModel = new XMLSerializer().initDefaults().serializeBinary(model, true);
            } catch (SerializationException e) {
                logger.error("Unable to serialize chart model for status monitoring.", e);
            }
        }

        ChartStateEnum chartState = instance.getChartState();
        Map<UUID, ChartStatus.ElementStatus> elementStatus = instance.getElementStatus();
        JSONObject scopeJson;
        try {
            scopeJson = instance.getChartScope().createSnapshot();
        } catch (Exception ex) {
            scopeJson = new JSONObject();
            try {
                scopeJson.put("error", ex.toString());
            } catch (JSONException jsonEx) {
                // the error can't be added, return the empty snapshot
            }
        }

        return Optional.of(new ChartStatus(
            serializedModel,
            scopeJson,
            chartState,
            elementStatus
        ));
    } // getChartStatus(UUID, boolean)

    public SfcFlightRecorder getChartRecorder() {
        return recorder.get();
    }

    @Override
    public void register(StepFactory factory) {
        // Step factories go to the global gateway step registry, which compilation and restore
        // both use.
        GatewayStepRegistry.get().register(factory);
    }

    @Override
    public void unregister(StepFactory factory) {
        GatewayStepRegistry.get().unregister(factory);
    }

    public void registerScopeLocator(ScopeLocator locator) {
        // Null locators are ignored, so the list never holds null.
        if (locator != null) {
            scopeLocators.add(locator);
        }
    }

    public void unregisterScopeLocator(ScopeLocator locator) {
        scopeLocators.remove(locator);
    }

    List<ScopeLocator> getScopeLocators() {
        return scopeLocators;
    }

    public ChartInstance getChart(UUID chartId)
    {
        // Returns null for unknown ids. Finished charts remain findable until the removal delay
        // passes.
        return chartsByInstanceId.get(chartId);
    } // getChart(UUID)

    public void redundantCheckpoint(UUID instanceId) throws Exception {
        // Only the active node of a redundant pair sends checkpoints. Otherwise it warns and
        // returns without an exception.
        if ( ! context.getRedundancyManager().isRedundancyEnabled() || ! context.getRedundancyManager().isActive() ) {
            logger.warn(
                "Redundant checkpoint cannot be executed. " +
                    "This gateway is not set up for redundancy, or is not the active node in a redundant cluster."
            );
            return;
        }

        Optional<PyChartScope> chartScopeOpt = getChartScope(instanceId);

        // An unknown instance id throws. onChartChange takes no chart id, so the id only serves to
        // check that the chart exists here.
        if ( chartScopeOpt.isEmpty() ) {
            throw new Exception(String.format(
                "Chart instance with UUID '%s' was not found on this gateway", instanceId));
        }

        logger.debug("Sending redundant checkpoint for chart '{}' to redundant peer", instanceId);
        redundancySyncProvider.onChartChange();
    } // redundantCheckpoint(UUID)

    private boolean isRedundantActiveNode() {
        return context.getRedundancyManager().isActive();
    } // isRedundantActiveNode()

    /**
     * Moves the entries of the data directory's "sfc" folder into sfcHome when sfcHome is missing
     * or empty, then deletes the old folder if it is empty. If sfcHome exists and cannot be listed
     * or already has files, nothing moves. A failed move stops the loop, and any leftover files
     * make the delete fail with DirectoryNotEmptyException.
     */
    private void migrateOldSfcHomeDirectory() {
        File oldSfcHome = context.getSystemManager().getDataDir().toPath().resolve("sfc").toFile();
        if (oldSfcHome.exists()) {
            logger.info("Migrating SFC home directory...");
            File[] sfcHomeFiles = sfcHome.listFiles();
            // Only move the old directory if the new location is missing or empty
            if (sfcHome.exists() && (sfcHomeFiles == null || sfcHomeFiles.length != 0)) {
                logger.warn("Cannot migrate SFC home directory at {} to {} because the new location already exists",
                    oldSfcHome, sfcHome);
            }
            else {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldSfcHome.toPath())) {
                    logger.debug("Moving SFC home directory from {} to {}", oldSfcHome, sfcHome);
                    // Creates sfcHome and any missing parents before the first move.
                    Files.createDirectories(sfcHome.toPath());
                    for (Path oldPath : stream) {
                        Files.move(oldPath, sfcHome.toPath().resolve(oldPath.getFileName()));
                    }
                } catch (Exception e) {
                    logger.error("Unable to migrate old SFC home directory: {}", oldSfcHome, e);
                }

                try {
                    // deleteIfExists only removes an empty directory. Any leftover entry produces
                    // DirectoryNotEmptyException, which is logged.
                    Files.deleteIfExists(oldSfcHome.toPath());
                } catch (DirectoryNotEmptyException e) {
                    logger.error("Unable to delete old SFC home directory, not empty: {}", oldSfcHome, e);
                } catch (Exception e) {
                    logger.error("Unable to delete old SFC home directory: {}", oldSfcHome, e);
                }
            }
        }
    } // migrateOldSfcHomeDirectory()

    private class LicenseListener implements LicenseStateUpdateListener {

        @Override
        synchronized public void licenseStateUpdated(LicenseStateUpdateEvent e) {
            boolean previouslyExpired = trialExpired;
            trialExpired = e.getLicenseState().isTrialExpired();

            // Trial is no longer expired, need to start run-always charts
            if (previouslyExpired && !trialExpired) {
                List<Resource> resources = compilerLifecycleFactory.getLifecycles().stream()
                    .flatMap(lifecycle -> lifecycle.getResources().stream())
                    .collect(Collectors.toList());

                if (isRedundantActiveNode()) {
                    startRunAlwaysCharts(resources, Collections.emptyList());
                }
            }

            if (!previouslyExpired && trialExpired) {
                // Copies the values first, then clears both maps, then cancels. After clearing,
                // control calls and status queries can no longer reach these charts.
                List<ChartInstance> runningCharts = Lists.newArrayList(chartsByInstanceId.values());

                chartsByResourceId.clear();
                chartsByInstanceId.clear();

                for (ChartInstance instance : runningCharts) {
                    logger.info("Trial expired; cancelling '{}' ({}).", instance.getChartPath(), instance.getInstanceId());
                    instance.cancel();
                }
            }
        } // licenseStateUpdated(LicenseStateUpdateEvent)

    } // LicenseListener

    /**
     * Selects chart resources by their resource type for each project lifecycle.
     */
    private static final ResourceFilter CHART_RESOURCE_FILTER =
        new ResourceFilter(7, Collections.singletonList(ChartUIModel.RESOURCE_TYPE));

    /**
     * Creates one ChartCompilerLifecycle per project. The collection filter accepts any project,
     * and the resource filter limits each lifecycle to chart resources.
     */
    private class ChartCompilerLifecycleFactory
        extends ResourceCollectionLifecycleFactory<ChartCompilerLifecycle> {

        ChartCompilerLifecycleFactory(ProjectManager projectManager) {
            super(projectManager);
        }

        /**
         * This filter is used to load charts into the manager.
         */
        @Override
        protected ResourceFilter getResourceFilter() {
            return CHART_RESOURCE_FILTER;
        }

        @Override
        public ChartCompilerLifecycle createLifecycle(RuntimeResourceCollection project) {
            return new ChartCompilerLifecycle(project);
        }

        @Override
        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            return project -> true;
        }

    } // ChartCompilerLifecycleFactory

    private class ChartCompilerLifecycle
        extends ResourceCollectionLifecycle {

        /**
         * Concurrent map of this project's chart resources by id. It supplies run-always resource
         * lists and entity documentation.
         */
        private final Map<ResourceId, Resource> resourceMap = Maps.newConcurrentMap();

        ChartCompilerLifecycle(RuntimeResourceCollection project) {
            super(project);
        }

        /**
         * Returns an immutable copy, so callers iterate a stable list while resources change.
         */
        public ImmutableList<Resource> getResources() {
            return ImmutableList.copyOf(resourceMap.values());
        }

        Optional<Resource> findResource(ResourceId resourceId) {
            return Optional.ofNullable(resourceMap.get(resourceId));
        }

        protected void onStartup(List<Resource> resources) {
            // Map the resources, then compile them
            resources.forEach(r -> resourceMap.put(r.getResourceId(), r));
            // Startup only maps and compiles. Run-always charts are started by the manager's
            // startup or activation paths.
            compileChartResources(resources, getResourceCollection());
        }

        @Override
        protected void onShutdown(List<ResourceId> resourceIds) {
            // Project shutdown drops resources and compilations but does not cancel running
            // instances, unlike deletion.
            resourceIds.forEach(resourceMap::remove);
            resourceIds.forEach(compilations::remove);
        }

        protected void onResourcesCreated(List<Resource> resources) {
            resources.forEach(r -> resourceMap.put(r.getResourceId(), r));
            compileChartResources(resources, getResourceCollection());

            // On the active node, new and modified charts start run-always instances at once with
            // no exclusions. This cancels and replaces any existing instance of the same resource.
            if (isRedundantActiveNode()) {
                startRunAlwaysCharts(resources, Collections.emptyList());
            }
        }

        protected void onResourcesModified(List<Resource> resources) {
            resources.forEach(r -> resourceMap.put(r.getResourceId(), r));
            compileChartResources(resources, getResourceCollection());

            if (isRedundantActiveNode()) {
                startRunAlwaysCharts(resources, Collections.emptyList());
            }
        }

        protected void onResourcesDeleted(List<ResourceId> resourceIds) {
            resourceIds.forEach(resourceMap::remove);
            resourceIds.forEach(compilations::remove);

            for (ResourceId resourceId : resourceIds) {
                // Cancels every tracked instance of each deleted chart. Removal from the maps is
                // left to the completion hook.
                chartsByResourceId.get(resourceId).forEach(ChartInstance::cancel);
            }
        }

    } // ChartCompilerLifecycle

    /**
     * Outcome of compiling one chart resource. A success holds the definition and the project's
     * runnable flag; a failure holds the errors and the execution mode.
     */
    protected static class ChartCompilation {
        private boolean isRunnable = false;
        private List<ChartCompilationResults.CompilationError> errors;
        private boolean failed = false;
        private ChartDefinition definition;
        private ChartExecutionMode mode;

        private ChartCompilation() {
            // prevent construction outside factory
        }

        public static ChartCompilation success(ChartDefinition definition, boolean isRunnable) {
            ChartCompilation r = new ChartCompilation();
            r.definition = definition;
            r.mode = definition.getExecutionMode();
            r.isRunnable = isRunnable;
            return r;
        }

        public static ChartCompilation failure(List<ChartCompilationResults.CompilationError> errors, ChartExecutionMode mode) {
            ChartCompilation r = new ChartCompilation();
            r.failed = true;
            r.errors = errors;
            r.mode = mode;
            return r;
        }

        /**
         * Successful only when the result was not marked failed and a definition exists, so a
         * success built with a null definition still counts as unsuccessful.
         */
        boolean isSuccessful() {
            return !failed && definition != null;
        }

        public ChartDefinition getDefinition() {
            return definition;
        }

        public ChartExecutionMode getMode() {
            return mode;
        }

        public List<ChartCompilationResults.CompilationError> getErrors() {
            return errors;
        }

        /**
         * Joins the errors with ", ". Null errors, as on a success, give an empty string.
         */
        public String getErrorsAsString() {
            return Optional.ofNullable(errors).orElse(Collections.emptyList())
                .stream().map(ChartCompilationResults.CompilationError::toString).collect(Collectors.joining(", "));
        }

    } // ChartCompilation

    /**
     * Used to group the variables needed to start a chart after initialization.
     * We need to initialize all the charts first, so that variables can be properly restored into an enclosing step, and
     * *then* start everything, rather than initializing and then starting charts one at a time.
     */
    private static class InitChartInstance {
        final ChartInstance instance;
        final String chartPath;
        final String startedBy;
        final ChartStateEnum persistedChartState;
        /**
         * Maps enclosing step element ids to enclosed chart instance ids, taken from the snapshot.
         */
        final Map<UUID, UUID> enclosingChartsMap;

        InitChartInstance(ChartInstance instance,
                          String chartPath,
                          String startedBy,
                          ChartStateEnum persistedChartState,
                          Map<UUID, UUID> enclosingChartsMap) {
            this.instance = instance;
            this.chartPath = chartPath;
            this.startedBy = startedBy;
            this.persistedChartState = persistedChartState;
            this.enclosingChartsMap = enclosingChartsMap;
        }
    }

} // ChartManager
