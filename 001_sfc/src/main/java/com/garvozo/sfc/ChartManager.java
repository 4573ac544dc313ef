/*
 * Runs the gateway side of sequential function charts: it compiles the chart resources of every
 * project into ChartCompilation entries as project lifecycles report them, and creates
 * ChartInstance objects from those compilations, from serialized snapshots on local disk, or from
 * snapshots sent by a redundant peer. Every instance is tracked in two maps, one keyed by instance
 * id and one by resource id, and the lookup and control methods work through them. Instances
 * report back through the ChartObserver methods, which fan out to registered observers and feed
 * the flight recorder. Licence state and redundancy activity decide when charts may start. startup
 * registers the licence listener and starts the compiler lifecycles, and shutdown undoes both
 * before persisting or cancelling the charts still held.
 */
package com.garvozo.sfc;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectLifecycle;
import com.garvozo.ignition.gateway.project.ProjectLifecycleFactory;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ChartManagerService;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.ScopeLocator;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.elements.StepContainer;
import com.garvozo.sfc.recorder.ChartStateEvent;
import com.garvozo.sfc.recorder.ElementStateEvent;
import com.garvozo.sfc.recorder.SfcFlightRecorder;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.settings.SFCSettingsRecord;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.util.ElementDefinitions;
import com.garvozo.sfc.web.RedundantChartScope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartManager implements ChartManagerService, ChartObserver {

    /**
     * Synchronized static accessor that returns the manager held by the gateway hook instead of
     * creating one.
     */
    public static synchronized ChartManager get() {
        return SfcGatewayHookImpl.get().getChartManager();
    }

    private final Logger logger = LoggerFactory.getLogger(getClass());

    //a Map of compilations by their associated resource id.
    private final Map<ProjectResourceId, ChartCompilation> compilations = Maps.newConcurrentMap();
    /**
     * One resource can own several live instances, for example a callable chart started several
     * times. The multimap is only internally synchronized for single calls, so any iteration over
     * entries() or values() must hold its lock, as shutdown, setFullState and getRunningCharts do.
     */
    private final ListMultimap<ProjectResourceId, ChartInstance> chartsByResourceId = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
    /**
     * Holds the same instances as chartsByResourceId, keyed by instance id. Every path that adds a
     * chart puts it in both maps, and cleanupCompletedChart, setFullState and the licence listener
     * remove it from both.
     */
    private final Map<UUID, ChartInstance> chartsByInstanceId = Maps.newConcurrentMap();

    /**
     * Extra scope lookups for charts. registerScopeLocator skips null, so the list holds no null
     * entries.
     */
    private final List<ScopeLocator> scopeLocators = Collections.synchronizedList(Lists.newArrayList());
    /**
     * Outside observers that get every ChartObserver callback this manager receives. The forEach
     * calls in those callbacks lock the synchronized list, so adding or removing an observer waits
     * until a broadcast ends.
     */
    private final List<ChartObserver> chartObservers = Collections.synchronizedList(new LinkedList<>());

    private final GatewayContext context;
    private volatile LicenseStateUpdateListener licenseListener;
    private final RecordListenerAdapter<SFCSettingsRecord> settingsListener;
    /**
     * Set from the licence state in startup and by LicenseListener. While it is true,
     * initPersistedCharts and startRunAlwaysCharts do nothing and startChart throws.
     */
    private volatile boolean trialExpired = false;
    /**
     * Set at the end of each startRunAlwaysCharts pass and cleared when this node becomes
     * inactive, so a later activation starts the run-always charts only when they are not already
     * running here.
     */
    private volatile boolean runAlwaysChartsStarted = false;
    /**
     * Set once initPersistedCharts has worked through at least one snapshot file, so a later call
     * returns an empty list instead of reading the directory again.
     */
    private volatile boolean persistedChartsLoaded = false;

    /**
     * Both redundancy helpers are null unless initRedundancyItems has run; clearRedundancyItems
     * resets them together, and redundantCheckpoint uses the provider being non-null as its sign
     * that redundancy is set up.
     */
    private volatile SfcRuntimeStateProvider redundancySyncProvider;
    private volatile ActiveInactiveFilter activityFilter;

    private final ChartCompilerLifecycleFactory compilerLifecycleFactory;
    private final File sfcHome;
    /**
     * Replaced by onSettingsChanged when the recording flag flips, so it is volatile for the chart
     * threads that call into it.
     */
    private volatile SfcFlightRecorder recorder;
    /**
     * Both delays come from system properties, with defaults of 10000 and 5000, and are passed to
     * executeOnce: removalDelay for dropping finished charts from the maps,
     * sendToRedundantPeerDelay for activating redundant charts.
     */
    private final int removalDelay;
    private final int sendToRedundantPeerDelay;

    /**
     * Last value of the recording-enabled setting; onSettingsChanged swaps it to find out whether
     * the setting flipped.
     */
    private final AtomicBoolean recordingsEnabled = new AtomicBoolean(false);

    ChartManager(GatewayContext context) {
        this.context = context;
        // TypeUtilities.toInteger parses the property text, so a property set to something that is
        // not a number changes what the conversion yields for the delay.
        removalDelay = TypeUtilities.toInteger(System.getProperty("ignition.sfc.statusremovaldelay", "10000"));
        sendToRedundantPeerDelay = TypeUtilities.toInteger(System.getProperty("ignition.sfc.redundantpeerdelay", "5000"));
        // Snapshot directory for persisted charts, a "sfc" folder under the gateway data
        // directory. mkdir makes only that last folder; if it fails the error is only logged, and
        // later writes to the folder will fail in persistChart and be logged there too.
        sfcHome = context.getSystemManager().getDataDir().toPath().resolve("sfc").toFile();
        if (!sfcHome.exists()) {
            if(!sfcHome.mkdir()) {
                logger.error("Could not create SFC home directory: {}", sfcHome);
            }
        }

        // The listener is stored so shutdown can remove it; each saved settings record passes
        // through onSettingsChanged to rebuild or update the recorder.
        SFCSettingsRecord.META.addRecordListener(settingsListener = new RecordListenerAdapter<SFCSettingsRecord>() {

            @Override
            public void recordUpdated(SFCSettingsRecord record) {
                onSettingsChanged(record);
            }
        });


        //make sure default settings exist:
        SFCSettingsRecord settings = context.getLocalPersistenceInterface().find(SFCSettingsRecord.META, 0L);
        if (settings == null) {
            settings = context.getLocalPersistenceInterface().createNew(SFCSettingsRecord.META);
            settings.setInt(SFCSettingsRecord.Id, 0);
            context.getLocalPersistenceInterface().save(settings);
        }
        onSettingsChanged(settings);

        // Only constructed here; the lifecycles that fill compilations are not started until
        // startup.
        compilerLifecycleFactory = new ChartCompilerLifecycleFactory(context.getProjectManager());

    }

    public void startup() {

        // The trial state is read before any chart can start. initPersistedCharts,
        // startRunAlwaysCharts and startChart all refuse to run while it is expired.
        trialExpired = context.getLicenseState("com.garvozo.sfc").isTrialExpired();
        // The listener is kept in a field so shutdown can pass the same object to
        // removeLicenseStateUpdateListener.
        context.getLicenseManager().addLicenseStateUpdateListener("com.garvozo.sfc", licenseListener = new LicenseListener());

        // Starts the per-project compiler lifecycles, which fill compilations from their onStartup
        // callbacks; startRunAlwaysCharts below reads compilations, so this step comes first.
        compilerLifecycleFactory.startup();

        // With redundancy on, no chart is started here; ActivityFilter starts persisted and
        // run-always charts when this node becomes active.
        if (context.getRedundancyManager().isRedundancyEnabled()) {
            initRedundancyItems();
        } else {
            // Without redundancy, snapshots are restored first and their ids are passed as
            // exclusions, so a restored run-always instance is kept instead of being cancelled and
            // replaced by a fresh one. Only resources from runnable projects are offered.
            List<UUID> startedChartIds = initPersistedCharts();
            List<ProjectResource> resources = compilerLifecycleFactory.getLifecycles().stream()
                    .filter(lifecycle -> lifecycle.getProject().isRunnable())
                    .flatMap(lifecycle -> lifecycle.getResources().stream())
                    .collect(Collectors.toList());
            startRunAlwaysCharts(resources, startedChartIds);
        }
    }

    public void shutdown() {
        context.getLicenseManager().removeLicenseStateUpdateListener("com.garvozo.sfc", licenseListener);
        SFCSettingsRecord.META.removeRecordListener(settingsListener);
        compilerLifecycleFactory.shutdown();
        clearRedundancyItems();

        // Charts whose definitions ask for persisted state are written to disk before being
        // paused, so initPersistedCharts can restore them at the next startup; all other charts
        // are cancelled. The lock is needed to iterate the synchronized multimap.
        synchronized (chartsByResourceId) {
            for (ChartInstance chart : chartsByResourceId.values()) {
                if (chart.getChartDefinition().isPersistState()) {
                    persistChart(chart);
                    chart.pause();
                } else {
                    chart.cancel();
                }
            }
        }

        if (recorder != null) {
            recorder.shutdown();
        }
    }

    /**
     * Called once from the constructor and again for each record update. The first call always
     * builds a recorder. After that, a flip of the recording flag (false to true, or true to
     * false) shuts the old recorder down and builds a new one; any other change is passed to
     * updateSettings on the existing recorder.
     */
    private void onSettingsChanged(SFCSettingsRecord record) {
        if (record == null) {
            return;
        }

        boolean newRecordingsEnabled = record.isRecordingEnabled();
        boolean oldRecordingsEnabled = recordingsEnabled.getAndSet(newRecordingsEnabled);

        if (recorder == null) {
            recorder = SfcFlightRecorder.createRecorder(context, record);
        } else {

            boolean recorderChanged = oldRecordingsEnabled != newRecordingsEnabled;
            if (recorderChanged) {
                recorder.shutdown();
                recorder = SfcFlightRecorder.createRecorder(context, record);
            } else {
                recorder.updateSettings(record);
            }
        }

    }

     /**
      * Tears the redundancy helpers down and builds them again only when redundancy is still
      * enabled, so a switch to standalone leaves both fields null.
      */
     void resetForRedundancy() {
        clearRedundancyItems();
        if (context.getRedundancyManager().isRedundancyEnabled()) {
            initRedundancyItems();
        }
    }

    /**
     * Does nothing when a provider already exists, so repeated calls do not register a second
     * provider or listener. The filter starts at the node's current activity level.
     */
    private void initRedundancyItems() {
        if (redundancySyncProvider == null) {
            logger.debug("Initializing SfcRuntimeStateProvider and ActivityFilter");
            redundancySyncProvider = new SfcRuntimeStateProvider(context, this);
            context.getRedundancyManager().getRuntimeStateManager().registerRuntimeProvider(redundancySyncProvider);

            ActivityLevel activityLevel = context.getRedundancyManager().getCurrentState().getActivityLevel();
            activityFilter = new ActivityFilter(activityLevel);
            context.getRedundancyManager().addRedundancyStateListener(activityFilter);
        }
    }

    /**
     * Unregisters the provider and the state listener and nulls both fields together; when no
     * provider exists this does nothing.
     */
    private void clearRedundancyItems() {
        if (redundancySyncProvider != null) {
            logger.debug("Removing SfcRuntimeStateProvider and ActivityFilter");
            context.getRedundancyManager().getRuntimeStateManager().unregisterRuntimeProvider(redundancySyncProvider);
            context.getRedundancyManager().removeRedundancyStateListener(activityFilter);
            redundancySyncProvider = null;
            activityFilter = null;

        }
    }

    /**
     * Turns redundancy activity changes into chart actions: starting charts when this node becomes
     * active and cancelling them when it becomes inactive.
     */
    private final class ActivityFilter extends ActiveInactiveFilter {

        private ActivityFilter(ActivityLevel initialLevel) {
            super(initialLevel);
        }

        @Override
        public void transitionToActive(RedundancyState redundancyState) {
            logger.info("This redundant node has transitioned to active, charts with redundancy sync enabled will be started");
            // The ids of redundant-sync charts, held from the peer's last full state, are used as
            // exclusions so startRunAlwaysCharts does not cancel those instances and start fresh
            // ones. The returned list is a new ArrayList, so addAll below works on it.
            List<UUID> excludedChartIds = activateRedundantCharts();

            //run-always charts that were already started on this node are not started again.
            if (!runAlwaysChartsStarted) {
                List<UUID> persistedChartIds = initPersistedCharts();
                excludedChartIds.addAll(persistedChartIds);

                // No runnable filter is applied here, unlike in startup; startRunAlwaysCharts
                // still skips any compilation whose project was not runnable when it was compiled.
                List<ProjectResource> resources = compilerLifecycleFactory.getLifecycles().stream()
                        .flatMap(lifecycle -> lifecycle.getResources().stream())
                        .collect(Collectors.toList());
                startRunAlwaysCharts(resources, excludedChartIds);
            }
        }

        @Override
        public void transitionToInactive(RedundancyState redundancyState) {
            //if the context is shutting down, the charts are left alone.
            if (context.getState() != ContextState.STOPPING) {
                logger.info("This redundant node has transitioned to inactive, all charts will be cancelled");
                for (ChartInstance instance : chartsByInstanceId.values()) {
                    instance.cancel();
                }
                runAlwaysChartsStarted = false;
            }
        }
    }

    /**
     * Writes a Java-serialized PersistedChart snapshot to "<instanceId>.sfc" in sfcHome,
     * overwriting any earlier snapshot of the same instance. A write failure is logged and the
     * chart is left as it was.
     */
    private void persistChart(ChartInstance chart) {
        PersistedChart persistedChart = PersistedChart.fromChart(chart);
        File chartFile = new File(sfcHome.getPath() + File.separator + chart.getInstanceId() + ".sfc");
        try (FileOutputStream fos = new FileOutputStream(chartFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(persistedChart);
        } catch (IOException e) {
            logger.error("Error persisting chart: {}", chart, e);
        }
    }

    //Method that is called when this node is an inactive node in a redundant pair and receives charts from
    //the active peer.
    void setFullState(List<RedundantChart> charts) {
        //finish recordings and cancel what we have currently:
        synchronized (chartsByResourceId) {
            chartsByInstanceId.keySet().forEach(recorder::finishRecording);
            chartsByResourceId.values().forEach(ChartInstance::cancel);
            chartsByInstanceId.clear();
            chartsByResourceId.clear();
        }

        for (RedundantChart chart : charts) {
            try {
                ChartInstance instance = initPersistedChart(chart.persistedChart);
                if (instance != null) {
                    instance.initRedundantInactive(chart.nodeChartState);
                }
            } catch (Exception e) {
                logger.error("Could not initialize chart instance received from redundant peer", e);
            }
        }
    }


    /**
     * Restores snapshot files in two passes. The first pass reads each file, skips ids already
     * present and charts whose saved state was terminal, and builds and registers the remaining
     * instances. Each file is deleted in the finally block whether it loaded, was skipped or
     * failed. The second pass starts or pauses the instances only after all of them are
     * registered, so charts that refer to each other can find each other. Returns the ids of all
     * restored instances, including enclosed ones that were not started.
     */
    private List<UUID> initPersistedCharts() {

        if (persistedChartsLoaded) {
            logger.debug("Skipping persistent chart load, charts have already been loaded from local disk or from a redundant peer.");
            return Collections.emptyList();
        }

        // During an expired trial nothing is restored. The files stay for the licence listener.
        if (trialExpired) {
            return Collections.emptyList();
        }

        final File[] files = sfcHome.listFiles(pathname -> pathname.getPath().endsWith(".sfc"));
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<UUID> chartInstanceIds = new ArrayList<>(files.length);
        List<InitChartInstance> initCharts = new ArrayList<>(files.length);
        for (File file : files) {
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                final PersistedChart persistedChart = (PersistedChart) ois.readObject();
                final UUID instanceId = persistedChart.getInstanceId();
                // A snapshot whose instance id is already tracked, for example one rebuilt from a
                // redundant peer, is dropped rather than replacing the live instance; the file is
                // still deleted in the finally block.
                if (chartsByInstanceId.containsKey(instanceId)) {
                    logger.debug("Chart {} with instance id {} was already created, it will not be loaded from the persisted state",
                            persistedChart.getChartPath(), instanceId);
                    continue;
                }
                final ChartStateEnum previousState = persistedChart.getChartState();
                if (previousState.isTerminal()) {
                    logger.info("Chart {} was in state {} at the time of persistence, it will not be started now",
                            persistedChart.getChartPath(), previousState);
                    continue;
                }
                ChartInstance instance = initPersistedChart(persistedChart);
                if (instance != null) {
                    initCharts.add(new InitChartInstance(instance, persistedChart.getChartPath(), persistedChart.getStartedBy(),
                            persistedChart.getChartState(), persistedChart.getEnclosingChartMap()));
                }
            } catch (Exception e) {
                logger.error("Error loading persisted chart: {}", file, e);
            } finally {
                if (!file.delete()) {
                    logger.error("Unable to delete file: {}", file);
                }
            }
        }

        for (InitChartInstance initChart : initCharts) {
            chartInstanceIds.add(initChart.instance.getInstanceId());
            // Charts that are supposed to be "EnclosingStep" will be restarted by enclosing Chart
            if ("EnclosingStep".equals(initChart.startedBy)) {
                logger.debug("Persisted chart '{}' has been loaded and will be started later by an EnclosingStep", initChart.chartPath);
            } else {
                // Charts started by "system" can have EnclosingStep step--that step needs to get an appropriate instanceId
                // if the chart for that id is already loaded and running.
                if (!initChart.enclosingChartsMap.isEmpty()) {
                    // Set<UUID> of "EnclosingStep" step ids enclosing this chart
                    Set<UUID> enclosingStepIds = initChart.enclosingChartsMap.keySet();
                    for (ElementDefinition definition : ElementDefinitions.walk(initChart.instance.getChartDefinition().getBeginElement())) {
                        UUID definitionId = definition.getElementId();
                        if (enclosingStepIds.contains(definitionId)) {
                            StepContainer sc = (StepContainer) initChart.instance.getElement(definitionId);
                            sc.getScopeContext().getStepScope().put("instanceId", initChart.enclosingChartsMap.get(definitionId));
                        }
                    }
                }
                // A chart saved while paused comes back paused through initPaused; any other
                // non-terminal saved state is started.
                if (initChart.persistedChartState == ChartStateEnum.Paused) {
                    initChart.instance.initPaused();
                } else {
                    logger.info("Starting persisted chart: {}", initChart.chartPath);
                    initChart.instance.start();
                }
            }
        }
        persistedChartsLoaded = true;
        return chartInstanceIds;
    }

    /**
     * Compiles the snapshot's UI model together with its virtual steps, builds an instance with
     * the saved scope, current elements, ids, starter and state, and registers it in both maps
     * with cleanup on completion. Returns null when the model fails to compile, and also for a
     * run-always chart whose instance id is already held by a non-terminal instance.
     */
    @Nullable
    ChartInstance initPersistedChart(PersistedChart persistedChart) {
        ChartInstance instance = null;
        ChartCompilationResults results = new ChartCompiler(persistedChart.getChartModel(),
                GatewayStepRegistry.get(), persistedChart.getVirtualSteps()).compile();
        if (results.isSuccessful()) {
            ChartDefinition definition = results.getChartDefinition();
            if (ChartExecutionMode.RunAlways == definition.getExecutionMode()) {
                ChartInstance existing = chartsByInstanceId.get(persistedChart.getInstanceId());
                //if a "runAlways" chart 1. has the same instanceId and 2. is running, don't recreate it.
                if (existing != null && !existing.getChartState().isTerminal()) {
                    logger.debug("A RunAlways instance of the passed chart '{}' is already active, and will not be created again here", persistedChart.getInstanceId());
                    return null;
                }

            }
            // Any other existing instance with this id is cancelled before the map entry is
            // overwritten, so two live instances never share one id in chartsByInstanceId.
            if (chartsByInstanceId.containsKey(persistedChart.getInstanceId())) {
                logger.debug("Chart instance {} is already in map! It will be cancelled before adding the replacement instance", persistedChart.getInstanceId());
                chartsByInstanceId.get(persistedChart.getInstanceId()).cancel();
            }

            PyChartScope chartScope = new PyChartScope();
            chartScope.putAll(persistedChart.getChartScope());
            instance = new ChartInstance(context, persistedChart.getChartPath(), definition, Optional.of(chartScope),
                    Optional.ofNullable(persistedChart.getCurrentElementIds()), persistedChart.getInstanceId(),
                    persistedChart.getResourceId(), persistedChart.getStartedBy(), Optional.of(persistedChart.getChartState()));
            instance.setParentObserver(this);
            chartsByInstanceId.put(instance.getInstanceId(), instance);
            chartsByResourceId.put(persistedChart.getResourceId(), instance);
            instance.completionFuture()
                    .thenAccept(this::cleanupCompletedChart);
        } else {
            logger.error("Unable to compile persisted chart {}", persistedChart.getChartPath());
        }
        return instance;
    }

    /**
     * Each resource's "sfc.xml" is parsed and compiled, and the result is stored under its
     * resource id: a success keeps the definition and whether the project was runnable, a failure
     * keeps the errors and the mode read from the model. When data is missing or the XML does not
     * parse, the error is logged and the map entry for that resource is left as it was.
     */
    private void compileChartResources(List<ProjectResource> resources, RuntimeProject project) {
        ChartUIModel model;
        for (ProjectResource resource : resources) {
            try {
                byte[] data = resource.getData("sfc.xml");
                if (data == null || 0 == data.length) {
                    throw new IOException(String.format("No data found for resource '%s'", resource.getResourcePath()));
                }
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                model = ChartUIModel.fromXml(is, GatewayStepRegistry.get());

                ChartCompiler compiler = new ChartCompiler(model, GatewayStepRegistry.get(), true);
                ChartCompilationResults results = compiler.compile();
                if (results.isSuccessful()) {
                    ChartDefinition definition = results.getChartDefinition();
                    ChartCompilation success = ChartCompilation.success(definition, project.isRunnable());
                    compilations.put(resource.getResourceId(), success);
                } else {
                    // The mode is kept on failures so startRunAlwaysCharts can still find the
                    // compilation and log why a run-always chart did not start.
                    ChartCompilation failure = ChartCompilation.failure(results.getErrors(), model.getExecutionMode());
                    compilations.put(resource.getResourceId(), failure);
                }
            } catch (IOException | XmlParseException e) {
                logger.error("Error deserializing resource: {}", resource, e);
            }
        }
    }

    /**
     * Starts the run-always charts among the given resources, skipping instances whose ids are excluded.
     */
    private void startRunAlwaysCharts(List<ProjectResource> resources, List<UUID> exclude) {

        // Returns before setting runAlwaysChartsStarted, so a later pass after the licence
        // recovers is not skipped.
        if (trialExpired) {
            return;
        }

        List<ChartInstance> toStart = new ArrayList<>();

        for (ProjectResource resource : resources) {
            final ProjectResourceId resourceId = resource.getResourceId();
            final String chartPath = ResourceUtil.subPath(resource);
            final ChartCompilation compilation = compilations.get(resourceId);

            if (compilation == null) {
                logger.warn("Cannot start chart '[{}]{}'. Compiled chart definition not found.", resource.getProjectName(), chartPath);
                continue;
            }

            // Only successful run-always compilations from runnable projects go on. A warning is
            // logged for any failed compilation, whatever its mode; a callable chart that
            // compiled, or a chart in a project that is not runnable, is skipped without a log.
            if (compilation.getMode() != ChartExecutionMode.RunAlways || !compilation.isSuccessful() || !compilation.isRunnable) {
                if (!compilation.isSuccessful()) {
                    logger.warn("Cannot start run-always chart '[{}]{}', invalid definition: {}",
                            resource.getProjectName(), chartPath,
                            compilation.getErrors() == null ? "unknown error" : compilation.getErrors().toString());
                }
                continue;
            }

            // Existing instances whose ids are in the exclude list are kept and no new one is made
            // for that resource; all others are cancelled. For example, when a run-always resource
            // is modified and the exclude list is empty, the old instance is cancelled and a new
            // one is built from the new definition.
            List<ChartInstance> existing = chartsByResourceId.get(resourceId);
            boolean alreadyStarted = false;
            if (!existing.isEmpty()) {
                for (ChartInstance instance : existing) {
                    if (exclude.contains(instance.getInstanceId())) {
                        alreadyStarted = true;
                    } else {
                        instance.cancel();
                    }
                }
            }

            if (alreadyStarted) {
                continue;
            }

            // New run-always instances are started by "system" and registered in both maps right
            // away, so lookups succeed before the start task runs.
            ChartInstance instance = new ChartInstance(context, chartPath,
                    compilation.getDefinition(), resource.getResourceId(), "system");
            instance.setParentObserver(this);
            chartsByResourceId.put(resourceId, instance);
            chartsByInstanceId.put(instance.getInstanceId(), instance);
            toStart.add(instance);
            logger.debug("Added run-always chart '[{}]{}', it will be started now", resource.getProjectName(), chartPath);
        }

        // All new instances start together in one task on the execution manager. The completion
        // callback is attached before start so a chart that ends at once is still cleaned up. The
        // flag below is set even when nothing was started.
        context.getExecutionManager().executeOnce(() -> {
            for (ChartInstance instance : toStart) {
                instance.completionFuture()
                        .thenAccept(this::cleanupCompletedChart);
                instance.start();
            }
        });

        runAlwaysChartsStarted = true;
    }

    @Override
    public UUID startChart(String projectName, String chartPath, Map<String, Object> parameters, String user) throws Exception {
        return startChart(projectName, chartPath, parameters, user, null);
    }

    /**
     * Starts a new callable chart. It checks the trial, finds the project (validating it) and the
     * resource, and requires a successful compilation in Callable mode; each failed check throws.
     * Returns the new random instance id.
     */
    @Override
    public UUID startChart(String projectName, String chartPath, Map<String, Object> parameters,
                           String user, @Nullable ChartContext parentContext) throws Exception {

        if (trialExpired) {
            throw new Exception(String.format("Trial expired; chart not started: '%s'", chartPath));
        }

        Project project = context.getProjectManager().getProject(projectName, 7)
                .orElseThrow(() -> new ProjectNotFoundException(projectName))
                .validateOrThrow();

        ProjectResource resource = project.getResource(new ProjectResourceId(project.getName(), ChartUIModel.RESOURCE_TYPE, chartPath))
                .orElseThrow(() -> new Exception(String.format("Chart not found: '%s'", chartPath)));

        ChartCompilation compilation = compilations.get(resource.getResourceId());
        if (compilation == null) {
            throw new Exception(String.format("Chart '%s' not found in project '%s'", chartPath, projectName));
        }

        if (!compilation.isSuccessful()) {
            throw new Exception(String.format("Cannot start chart '%s', invalid definition: %s", chartPath,
                            compilation.getErrors() == null ? "unknown error" : compilation.getErrors().toString()));
        }
        ChartDefinition definition = compilation.getDefinition();

        if (definition.getExecutionMode() != ChartExecutionMode.Callable) {
            throw new Exception("Cannot start chart with ChartExecutionMode=" + definition.getExecutionMode());
        }

        // "__startElement" is removed from the caller's map before the rest become chart
        // variables, so the map must allow removal. Its text must parse as a UUID; when present it
        // is the single element the chart begins at.
        Object elementArg = parameters.remove("__startElement");
        Optional<List<UUID>> startElement = (elementArg != null)
                ? Optional.of(Collections.singletonList(UUID.fromString(elementArg.toString())))
                : Optional.empty();

        PyChartScope chartScope = new PyChartScope();
        parameters.forEach(chartScope::setVariable);
        // Charts started without a "parent" argument still get that variable, set to Python None.
        if (!chartScope.containsKey("parent")) {
            chartScope.setVariable("parent", Py.None);
        }

        final UUID instanceId = UUID.randomUUID();
        final ChartInstance instance = new ChartInstance(context, parentContext, chartPath, definition, Optional.of(chartScope),
                startElement, instanceId, resource.getResourceId(), user, Optional.empty());

        try (MDCUtils.MDCCloseable ignored = instance.getLogDetails()) {

            // The instance is put in both maps before start, because onBeforeChartStart looks it
            // up by id through getChartStatus to begin the recording.
            instance.setParentObserver(this);
            chartsByResourceId.put(resource.getResourceId(), instance);
            chartsByInstanceId.put(instance.getInstanceId(), instance);

            logger.debug("Starting chart '{}', instance id: '{}'. User: {}, parameters: {}", chartPath, instance.getInstanceId(), user, parameters);

            instance.completionFuture().thenAccept(completed -> {
                logger.debug("Chart finished. Path: '{}', instance id: '{}'", chartPath, completed.getInstanceId());
                cleanupCompletedChart(completed);
            });
            instance.start();

            return instance.getInstanceId();
        }
    }

    /**
     * An unknown instance id is ignored without a log.
     */
    @Override
    public void cancelChart(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null) {
            try(MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                logger.debug("Chart canceled. Path: '{}', instance id: '{}'", instance.getChartPath(), instance.getInstanceId());
                instance.cancel();
            }
        }
    }

    /**
     * Only a chart in the Running state is paused; for an unknown id or any other state, a warning
     * is logged and nothing changes.
     */
    @Override
    public void pauseChart(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null && instance.getChartState() == ChartStateEnum.Running) {
            try(MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                logger.debug("Chart paused. Path: '{}', instance id: '{}'", instance.getChartPath(), instance.getInstanceId());
                instance.pause();
            }
        } else {
            logger.warn("Pause request received for chart '{}', but chart {}",
                    instanceId, instance == null ? "is not present." : "is not currently running.");
        }
    }

    /**
     * The recording ends at once, but removal from both maps waits removalDelay on the execution
     * manager, so a finished chart stays visible to getRunningCharts, getChart and getChartStatus
     * during that delay.
     */
    private void cleanupCompletedChart(ChartInstance completed) {
        recorder.finishRecording(completed.getInstanceId());
        context.getExecutionManager().executeOnce(() -> {
            chartsByInstanceId.values().remove(completed);
            chartsByResourceId.values().remove(completed);
        }, removalDelay);
    }

    /**
     * Resume, debugStep and debugResume do nothing, with no log, when the id is unknown or the
     * chart is not in a state that allows the action.
     */
    @Override
    public void resumeChart(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null && instance.getChartState().canBeResumed()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                instance.resume();
            }
        }
    }

    @Override
    public void debugStep(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null && instance.isRunning()) {
            try(MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                instance.debugStep();
            }
        }
    }

    @Override
    public void debugResume(UUID instanceId) {
        ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null && instance.isRunning()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                instance.debugResume();
            }
        }
    }

    /**
     * Activates the charts marked for redundant sync on this node, after a delay, except those run by an
     * enclosing step.
     *
     * @return the instance ids of all charts marked for redundant sync.
     */
    private List<UUID> activateRedundantCharts() {
        // Collects the id of every redundant-sync chart, even enclosed ones, so the caller can
        // exclude them all. Non-enclosed ones are activated after sendToRedundantPeerDelay through
        // redundantActivate(true); enclosed ones wait for their parent's enclosing step.
        List<UUID> chartIds = new ArrayList<UUID>();
        for (ChartInstance instance : chartsByInstanceId.values()) {
            if (instance.getChartDefinition().isRedundantSync()) {
                chartIds.add(instance.getInstanceId());
                try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                    if ("EnclosingStep".equals(instance.getStartedBy())) {
                        logger.debug("Redundant chart '{}' with instance id '{}' is running as an enclosed chart, and will not be started here. It will be started when the parent chart's enclosing step starts.",
                                instance.getChartPath(), instance.getInstanceId());
                    } else {
                        context.getExecutionManager().executeOnce(() -> {
                            logger.debug("Redundant chart becoming active. Path: '{}', instance id: '{}'", instance.getChartPath(), instance.getInstanceId());
                            instance.redundantActivate(true);
                        }, sendToRedundantPeerDelay);
                    }
                }
            }
        }
        return chartIds;
    }

    @Override
    public void addChartObserver(ChartObserver observer) {
        chartObservers.add(observer);
    }

    @Override
    public void removeChartObserver(ChartObserver observer) {
        chartObservers.remove(observer);
    }

    /**
     * Outside observers are told first; then the recorder begins a recording from a status that
     * includes the serialized chart model. An instance missing from chartsByInstanceId yields no
     * status and so no recording.
     */
    @Override
    public void onBeforeChartStart(ChartContext chartContext) {
        logger.debug("ChartObserver: onBeforeChartStart({})", chartContext.getInstanceId());
        chartObservers.forEach(o -> o.onBeforeChartStart(chartContext));

        Optional<ChartStatus> status = getChartStatus(chartContext.getInstanceId(), true);
        status.ifPresent(recorder::beginRecording);
    }

    @Override
    public void onChartStateChange(UUID instanceId, ChartStateEnum previousState, ChartStateEnum currentState) {
        logger.debug("ChartObserver: onChartStateChange({}, {}->{})", instanceId, previousState, currentState);

        chartObservers.forEach(o -> o.onChartStateChange(instanceId, previousState, currentState));

        // Events are recorded only for charts with an open recording; their statuses are taken
        // without the model to keep each event smaller.
        if (recorder.isRecording(instanceId)) {
            ChartStatus status = getChartStatus(instanceId, false).orElse(null);
            recorder.recordEvent(instanceId, new ChartStateEvent(previousState, currentState, status));
        }
    }

    @Override
    public void onElementStateChange(UUID chartInstanceId, UUID elementId, ElementStateEnum previousState, ElementStateEnum currentState) {
        logger.debug("ChartObserver: onElementStateChange({}, {}->{})", elementId, previousState, currentState);

        chartObservers.forEach(o -> o.onElementStateChange(chartInstanceId, elementId, previousState, currentState));

        if (recorder.isRecording(chartInstanceId)) {
            recorder.recordEvent(
                    chartInstanceId,
                    new ElementStateEvent(
                            elementId,
                            previousState,
                            currentState,
                            getChartStatus(chartInstanceId, false).orElse(null)));

        }
    }

    /**
     * Writes each key of the dictionary into the chart scope one by one, so variables not named in
     * the map keep their values. A null map does nothing, a non-mapping object throws
     * IllegalArgumentException, and an unknown or terminal chart is ignored.
     */
    @Override
    public void setVariables(UUID instanceId, PyObject variableMap) {

        if (variableMap == null) {
            return;
        }

        if (!variableMap.isMappingType()) {
            throw new IllegalArgumentException("Must use a dictionary to update chart variables.");
        }

        final ChartInstance instance = chartsByInstanceId.get(instanceId);

        if (instance != null && !instance.getChartState().isTerminal()) {
            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails().put()) {
                logger.debug("SetVariables called for chart '{}': {}", instanceId, variableMap);
                PyChartScope scope = instance.getChartScope();
                for (PyObject key : variableMap.asIterable()) {
                    scope.__setitem__(key, variableMap.__finditem__(key));
                }
            }
        }
    }

    /**
     * Same checks as the chart-level form, but the dictionary is handed to the instance for the
     * given step.
     */
    @Override
    public void setVariables(UUID instanceId, UUID stepId, PyObject variableMap) {
        if (variableMap == null) {
            return;
        }

        if (!variableMap.isMappingType()) {
            throw new IllegalArgumentException("Must use a dictionary to update chart variables.");
        }

        final ChartInstance instance = chartsByInstanceId.get(instanceId);
        if (instance != null && !instance.getChartState().isTerminal()) {

            try (MDCUtils.MDCCloseable ignored = instance.getLogDetails()) {
                logger.debug("SetVariables called for step '{}' in chart '{}': {}", stepId, instanceId, variableMap);
                instance.setStepVariables(stepId, variableMap);
            }
        }
    }


    /**
     * Returns a snapshot of every tracked instance, including charts that have finished but are
     * still inside removalDelay. When the definition names a key parameter, its current value is
     * read from the chart scope; otherwise both key fields are null.
     */
    @Nonnull
    public List<ChartInfo> getRunningCharts() {
        List<ChartInfo> runningCharts = Lists.newArrayList();

        synchronized (chartsByResourceId) {
            for (Map.Entry<ProjectResourceId, ChartInstance> entry : chartsByResourceId.entries()) {
                ProjectResourceId resourceId = entry.getKey();
                ChartInstance instance = entry.getValue();
                Optional<String> keyParamName = instance.getChartDefinition().getKeyParamName();
                Optional<Object> keyParamValue = keyParamName.map(n -> instance.getChartScope().get(n));

                ChartInfo chartInfo = new ChartInfo(resourceId,
                        instance.getInstanceId(),
                        instance.getChartPath(),
                        instance.getStartDate(),
                        instance.getStartedBy(),
                        instance.getChartState(),
                        keyParamName.orElse(null),
                        keyParamValue.orElse(null));
                runningCharts.add(chartInfo);
            }
        }

        return runningCharts;
    }

    /**
     * Filters the full list by chart path, matching without regard to case, and returns a mutable
     * list.
     */
    @Override
    public List<ChartInfo> getRunningCharts(String chartPath) {
        return getRunningCharts().stream().filter(ci -> ci.getChartPath().equalsIgnoreCase(chartPath))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Captures the charts marked for redundant sync, to be sent to a redundant peer.
     *
     * @return a list of redundantly syncing charts' current states.
     */
    List<RedundantChart> getRedundantCharts() {
        List<RedundantChart> runningCharts = new ArrayList<>();
        synchronized(chartsByResourceId) {
            for (Map.Entry<ProjectResourceId, ChartInstance> entry : chartsByResourceId.entries()) {

                ChartInstance instance = entry.getValue();
                // Don't include charts not marked for redundant sync.
                if (!instance.getChartDefinition().isRedundantSync()) {
                    continue;
                }

                RedundantChart rChart = new RedundantChart(
                        PersistedChart.fromChart(instance),  // Persist current state
                        instance.getChartState());           // And current Chart State
                runningCharts.add(rChart);
            }
        }
        return runningCharts;
    }

    /**
     * Returns a new map from every compilation; failed compilations appear with a null definition.
     */
    @Override
    public Map<ProjectResourceId, ChartDefinition> getChartDefinitions() {
        Map<ProjectResourceId, ChartDefinition> definitions = new HashMap<>();
        compilations.forEach((id, compilation) -> definitions.put(id, compilation.getDefinition()));
        return definitions;
    }

    /**
     * Copies the multimap view so callers can iterate without holding its lock.
     */
    @Override
    public List<ChartInstance> getInstancesForId(ProjectResourceId id) {
        return new ArrayList<>(chartsByResourceId.get(id));
    }

    public Optional<PyChartScope> getChartScope(UUID instanceId) {
        ChartInstance instance = instanceId == null ? null : chartsByInstanceId.get(instanceId);
        if (instance == null) {
            return Optional.empty();
        }
        return Optional.of(instance.getChartScope());
    }

    /**
     * A null or unknown id gives an empty result. If model serialization fails, the status carries
     * a null model; if the scope snapshot throws, the scope JSON holds only an "error" entry with
     * the exception text, so a status is still returned.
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
            } catch (JSONException ignore) {
            }
        }

        return Optional.of(new ChartStatus(serializedModel, scopeJson, chartState, elementStatus));
    }

    SfcFlightRecorder getChartRecorder() {
        return recorder;
    }

    /**
     * Both calls go to the shared GatewayStepRegistry, which ChartCompiler also uses when
     * compiling resources and snapshots.
     */
    public void register(StepFactory factory) {
        GatewayStepRegistry.get().register(factory);
    }

    public void unregister(StepFactory factory) {
        GatewayStepRegistry.get().unregister(factory);
    }

    public void registerScopeLocator(ScopeLocator locator) {
        if (locator != null) {
            scopeLocators.add(locator);
        }
    }

    public void unregisterScopeLocator(ScopeLocator locator) {
        scopeLocators.remove(locator);
    }

    /**
     * Returns the live synchronized list; callers that iterate it must lock the list themselves.
     */
    List<ScopeLocator> getScopeLocators() {
        return scopeLocators;
    }

    public ChartInstance getChart(UUID chartId) {
        return chartsByInstanceId.get(chartId);
    }

    /**
     * Sends the current chart scope of the given instance to the redundant peer.
     */
    public void redundantCheckpoint(UUID instanceId) throws Exception {
        // Throws only when the redundancy helpers are set up and this node is not active; with no
        // provider registered the checkpoint is still posted. The scope is sent as a serializable
        // map under the provider's id.
        if (redundancySyncProvider != null && !context.getRedundancyManager().isActive()) {
            throw new Exception("This gateway is not set up for redundancy, or is not the active node in a redundant cluster");
        }
        Optional<PyChartScope> chartScopeOpt = getChartScope(instanceId);
        if (chartScopeOpt.isEmpty()) {
            throw new Exception(String.format("Chart instance with UUID '%s' was not found on this gateway",
                    instanceId.toString()));
        }
        HashMap<Object, Object> map = chartScopeOpt.get().getSerializableMap();
        RedundantChartScope rScope = new RedundantChartScope(instanceId, map);
        logger.debug("Sending redundant checkpoint to redundant peer");
        context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(SfcRuntimeStateProvider.ID, rScope);
    }

    /**
     * Gates the automatic run-always starts after resource changes and after a licence recovery.
     */
    private boolean isRedundantActiveNode() {
        return context.getRedundancyManager().isActive();
    }

    /**
     * Synchronized so two licence events are handled one at a time and the before and after trial
     * flags are compared in order.
     */
    private class LicenseListener implements LicenseStateUpdateListener {

        @Override
        public synchronized void licenseStateUpdated(LicenseStateUpdateEvent e) {

            boolean previouslyExpired = trialExpired;
            trialExpired = e.getLicenseState().isTrialExpired();

            if (previouslyExpired && !trialExpired) {
                //if the trial is no longer expired and this node is active,
                //then we will restore persisted charts and attempt to start the other run-always charts:
                List<ProjectResource> resources = compilerLifecycleFactory.getLifecycles().stream()
                        .flatMap(lifecycle -> lifecycle.getResources().stream())
                        .collect(Collectors.toList());

                if(isRedundantActiveNode()){
                    // initPersistedCharts runs first as the argument, so restored ids are excluded
                    // from the run-always pass that follows.
                    startRunAlwaysCharts(resources, initPersistedCharts());
                }
            }

            // The maps are cleared before the charts are cancelled, so the instances are no longer
            // found by id while they shut down.
            if (!previouslyExpired && trialExpired) {
                List<ChartInstance> runningCharts = Lists.newArrayList(chartsByInstanceId.values());
                chartsByResourceId.clear();
                chartsByInstanceId.clear();

                for (ChartInstance instance : runningCharts) {
                    logger.info("Trial expired; cancelling '{}' ({}).", instance.getChartPath(), instance.getInstanceId());
                    instance.cancel();
                }
            }
        }
    }

    /**
     * Limits the lifecycles to chart resources. The number is passed to ResourceFilter as it
     * stands.
     */
    private static final ResourceFilter CHART_RESOURCE_FILTER =
            new ResourceFilter(7,
                    Collections.singletonList(ChartUIModel.RESOURCE_TYPE));


    /**
     * Creates one ChartCompilerLifecycle per project. The project filter accepts every project, so
     * charts in non-runnable projects are compiled too and carry isRunnable false.
     */
    private class ChartCompilerLifecycleFactory extends ProjectLifecycleFactory<ChartCompilerLifecycle> {

        ChartCompilerLifecycleFactory(ProjectManager projectManager) {
            super(projectManager);
        }

        @Override
        public ChartCompilerLifecycle createProjectLifecycle(RuntimeProject runtimeProject) {
            return new ChartCompilerLifecycle(runtimeProject);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return CHART_RESOURCE_FILTER;
        }

        @Override
        public Predicate<RuntimeProject> getProjectFilter() {
            return p -> true;
        }
    }

    /**
     * A {@link ProjectLifecycle} that watches and compiles Chart resources.
     */
    private class ChartCompilerLifecycle extends ProjectLifecycle {

        /**
         * This project's current chart resources by id; getResources hands out a copy for the
         * run-always passes.
         */
        private final Map<ProjectResourceId, ProjectResource> resourceMap = Maps.newConcurrentMap();

        ChartCompilerLifecycle(RuntimeProject project) {
            super(project);
        }

        public ImmutableList<ProjectResource> getResources() {
            return ImmutableList.copyOf(resourceMap.values());
        }

        @Override
        protected void onStartup(List<ProjectResource> list) {
            list.forEach(r -> resourceMap.put(r.getResourceId(), r));
            compileChartResources(list, getProject());
        }

        /**
         * Drops the resources and their compilations but does not cancel instances already running
         * from them.
         */
        @Override
        protected void onShutdown(List<ProjectResourceId> list) {
            list.forEach(resourceMap::remove);
            list.forEach(compilations::remove);
        }

        @Override
        protected void onResourcesCreated(List<ProjectResource> list) {
            list.forEach(r -> resourceMap.put(r.getResourceId(), r));
            compileChartResources(list, getProject());
            // After recompiling, only the active node restarts run-always charts. The empty
            // exclude list means any existing instance of a changed resource is cancelled and
            // replaced.
            if(isRedundantActiveNode()){
                startRunAlwaysCharts(list, Collections.emptyList());
            }
        }

        @Override
        protected void onResourcesModified(List<ProjectResource> list) {
            list.forEach(r -> resourceMap.put(r.getResourceId(), r));
            compileChartResources(list, getProject());
            if(isRedundantActiveNode()){
                startRunAlwaysCharts(list, Collections.emptyList());
            }
        }

        @Override
        protected void onResourcesDeleted(List<ProjectResourceId> list) {
            list.forEach(resourceMap::remove);
            list.forEach(compilations::remove);

            // Every instance of a deleted resource is cancelled; removal from the maps follows
            // through each instance's completion cleanup.
            for (ProjectResourceId resourceId : list) {
                chartsByResourceId.get(resourceId).forEach(ChartInstance::cancel);
            }
        }
    }

    /**
     * Outcome of compiling one chart resource: success carries the definition, its mode and
     * project runnability; failure carries the errors and the mode from the model.
     */
    protected static class ChartCompilation {

        private boolean isRunnable = false;
        private List<ChartCompilationResults.CompilationError> errors;
        private boolean failed = false;

        private ChartDefinition definition;
        private ChartExecutionMode mode;

        private ChartCompilation() {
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
         * True only for results built by success with a non-null definition.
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
    }

    /**
     * Holds what the second pass of initPersistedCharts needs after the snapshot stream is closed:
     * the instance, its path, who started it, its saved state, and the map of enclosing step ids
     * to child instance ids.
     */
    private static class InitChartInstance {
        final ChartInstance instance;
        final String chartPath;
        final String startedBy;
        final ChartStateEnum persistedChartState;
        final Map<UUID, UUID> enclosingChartsMap;

        InitChartInstance(ChartInstance instance, String chartPath, String startedBy, ChartStateEnum persistedChartState, Map<UUID, UUID> enclosingChartsMap) {
            this.instance = instance;
            this.chartPath = chartPath;
            this.startedBy = startedBy;
            this.persistedChartState = persistedChartState;
            this.enclosingChartsMap = enclosingChartsMap;
        }
    }

}
