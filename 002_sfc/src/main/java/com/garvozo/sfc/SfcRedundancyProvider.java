/*
 * Keeps the runtime state of SFC charts in step between redundant gateways, building on the
 * snapshot-based state provider it extends. Local chart changes and completions call onChartChange
 * or onChartComplete, which add to a pending counter and a queued-update meter. On the sending
 * side, pullFull builds a fresh snapshot of non-terminal charts, diffs it against the remote
 * snapshot, and then resets the counter. On the receiving side, applyFullState applies the diff to
 * the saved snapshot, and the create, modify and delete ops go through ChartManager. start must
 * run before the change callbacks, pullFull or appendMetrics, because the meters and gauge they
 * use are assigned there.
 */
package com.garvozo.sfc;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.SnapshotStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SfcRedundancyProvider extends SnapshotStateProvider<PersistedChart> {

    private static final String FRIENDLY_NAME = BundleUtil.i18n("sfc.redundancy.metrics.sfc.sysName");
    public static final String REDUNDANCY_SYSID = "sfc";

    /**
     * createLogger returns this same instance, so messages from it carry the MDC entry
     * redundant-provider with the value sfc.
     */
    private final LoggerEx log = LoggerEx.newBuilder().mdcContext("redundant-provider", REDUNDANCY_SYSID).build("com.garvozo.sfc.RedundancyStateProvider");

    private static final String PENDING_UPDATES_METRIC_NAME = "redundancy.runtime-updates.sfc.pendingUpdates";
    private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.sfc.queuedUpdatesPerSec";
    private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.sfc.dispatchedUpdatesPerSec";

    private final ChartManager chartManager;

    private Gauge<Integer> queueSizeGauge;
    private Meter queuedUpdateMeter;
    private Meter dispatchedUpdateMeter;

    /**
     * Counts chart changes queued since the last pullFull, which resets it to zero; the
     * pending-updates gauge reports this field through a lambda.
     */
    private int pendingUpdatesCount = 0;

    // Metrics
    private final BasicMetricValue mvPendingUpdates = new BasicMetricValue(
        "redundancy.metrics.sfc.pendingUpdates",
        "redundancy.metrics.units.pendingUpdates");

    private final BasicMetricValue mvQueuedUpdatesPerSec = new BasicMetricValue(
        "redundancy.metrics.sfc.queuedUpdatesPerSec",
        "redundancy.metrics.units.queuedUpdatesPerSec");

    private final BasicMetricValue mvDispatchedUpdatesPerSec = new BasicMetricValue(
        "redundancy.metrics.sfc.dispatchedUpdatesPerSec",
        "redundancy.metrics.units.dispatchedUpdatesPerSec");

    public SfcRedundancyProvider(GatewayContext context, ChartManager chartManager) {
        super(context, REDUNDANCY_SYSID);
        this.chartManager = chartManager;
    }

    /**
     * Any existing metric under each name is removed before registering, so calling start again
     * binds the gauge and meters to this instance. Until start has run, queueSizeGauge and both
     * meters are null, and the change callbacks, pullFull and appendMetrics would throw
     * NullPointerException.
     */
    public void start() {
        MetricRegistry registry = getContext().getMetricRegistry();
        MetricBuilder metricBuilder = MetricBuilder.newBuilder().registry(registry);

        registry.remove(PENDING_UPDATES_METRIC_NAME);
        queueSizeGauge = metricBuilder.name(PENDING_UPDATES_METRIC_NAME)
            .units(FRIENDLY_NAME)
            .getOrAddGauge(() -> pendingUpdatesCount);

        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        queuedUpdateMeter = registry.meter(METRIC_QUEUED_UPDATE_RATE);

        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
        dispatchedUpdateMeter = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);
    }

    /**
     * Unregisters the same three names that start registered; the metric fields themselves are
     * left as they are.
     */
    public void stop() {
        MetricRegistry registry = getContext().getMetricRegistry();

        registry.remove(PENDING_UPDATES_METRIC_NAME);

        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
    }

    @Override
    protected LoggerEx createLogger() {
        return log;
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }

    @Override
    public boolean isBidirectional() {
        return true;
    }

    /**
     * While a restore is in progress the change is neither counted nor flagged. Otherwise each
     * call adds one to pendingUpdatesCount and the queued meter, so three changes before a pull
     * leave the count at 3.
     */
    public void onChartChange() {
        if (isRestoreInProgress()) {
            getLogger().debugf("Restore operation is currently being performed on the backup, skipping this update.");
            return;
        }

        pendingUpdatesCount += 1;
        queuedUpdateMeter.mark();
        setNewDataAvailable();
    }

    /**
     * Does the same bookkeeping as onChartChange, so a completed chart counts as one more pending
     * update.
     */
    public void onChartComplete() {
        if (isRestoreInProgress()) {
            getLogger().debugf("Restore operation is currently being performed on the backup, skipping this update.");
            return;
        }

        pendingUpdatesCount += 1;
        queuedUpdateMeter.mark();
        setNewDataAvailable();
    }

    @Override
    protected RedundancyChangeOp.CreateOp<PersistedChart> newCreateOp(Comparable<?> id) {
        // The id's string form must be UUID text, or UUID.fromString throws
        // IllegalArgumentException. The chart is read from ChartManager and captured as a
        // PersistedChart at the moment the op is built.
        UUID chartId = UUID.fromString(id.toString());
        ChartInstance theChart = chartManager.getChart(chartId);

        if (theChart == null) {
            throw new IllegalStateException("Chart with id '%s' not found".formatted(chartId));
        }

        PersistedChart persistedChart = PersistedChart.fromChart(theChart);
        return new RedundancyChangeOp.CreateOp<>(persistedChart);
    }

    @Override
    protected RedundancyChangeOp.ModifyOp<PersistedChart> newModifyOp(Comparable<?> id, RedundancySignature remoteSignature) {
        // Builds the value the same way as newCreateOp and also carries the remote signature into
        // the op.
        UUID chartId = UUID.fromString(id.toString());
        ChartInstance theChart = chartManager.getChart(chartId);

        if (theChart == null) {
            throw new IllegalStateException("Chart with id '%s' not found".formatted(chartId));
        }

        PersistedChart persistedChart = PersistedChart.fromChart(theChart);
        return new RedundancyChangeOp.ModifyOp<>(persistedChart, remoteSignature);
    }

    @Override
    protected void applyCreateOps(List<RedundancyChangeOp.CreateOp<PersistedChart>> createOps) {
        // Create and modify ops are applied the same way, by handing the PersistedChart to
        // setRedundantChartInstance.
        for (RedundancyChangeOp.CreateOp<PersistedChart> createOp : createOps) {
            chartManager.setRedundantChartInstance(createOp.getValue());
        }
    }

    @Override
    protected void applyModifyOps(List<RedundancyChangeOp.ModifyOp<PersistedChart>> modifyOps) {
        for (var modifyOp : modifyOps) {
            chartManager.setRedundantChartInstance(modifyOp.getValue());
        }
    }

    @Override
    protected void applyDeleteOps(List<RedundancyChangeOp.DeleteOp> deleteOps) {
        for (var deleteOp : deleteOps) {
            // A delete op carries only a signature, so the chart id is recovered from the
            // signature id's string form.
            UUID chartId = UUID.fromString(deleteOp.getSignature().id().toString());
            chartManager.removeRedundantChartInstance(chartId);
        }
    }

    public State<RedundancyDiff> pullPartial(VersionToken version, @Nullable RedundancySnapshot snapshot) throws RedundancySyncException {
        // Delegates straight to pullFull, so a partial pull returns the same diff a full pull
        // would for that snapshot.
        return pullFull(snapshot);
    }

    /**
     * Ask the provider for any data that has changed and needs to be synced,
     * based on the given remote snapshot.
     */
    @Override
    public State<RedundancyDiff> pullFull(@Nullable RedundancySnapshot remoteSnapshot) throws RedundancySyncException {
        // Each pull gets a new token. getSnapshot(true) forces regeneration, so the diff reflects
        // the charts as they are now and not a cached snapshot.
        VersionToken newVersion = VersionToken.newToken();
        RedundancySnapshot newLocalSnapshot = getSnapshot(true);

        var diff = calculateDiff(newLocalSnapshot, remoteSnapshot);

        // Trace level logs the whole diff; debug level logs only the number of change ops.
        if (getLogger().isTraceEnabled()) {
            getLogger().tracef("Providing diff for sfc. Version=%s, diff=%s", newVersion, diff);
        } else if (getLogger().isDebugEnabled()) {
            getLogger().debugf("Providing diff for sfc. Version=%s, diff=%d entries", newVersion, diff.getChangeOps().size());
        }

        // The version and counters are updated only after the diff has been calculated. For
        // example, with pendingUpdatesCount at 3, the dispatched meter is marked with 3 and the
        // count drops to 0.
        super.setVersion(newVersion);
        dispatchedUpdateMeter.mark(pendingUpdatesCount);
        pendingUpdatesCount = 0;

        return new State<>(diff, newVersion);
    }

    /**
     * Apply a partial state the same way as a full state.
     */
    @Override
    public void applyPartialState(State<RedundancyDiff> state) throws RedundancySyncException {
        applyFullState(state);
    }

    /**
     * Apply the received diff to the previously saved snapshot and save the result.
     */
    @Override
    public void applyFullState(State<RedundancyDiff> state) throws RedundancySyncException {
        getLogger().debugf("Received sfc state from redundancy: %s", state);

        // The diff is applied to the previously saved snapshot, and the result becomes the new
        // saved snapshot. The version is rebuilt from the sender's state id, so both sides hold
        // the same id.
        var updatedSnapshot = applyDiff(getPreviousSavedSnapshot(), state.getData());

        saveSnapshot(updatedSnapshot);
        setVersion(new VersionToken(state.getVersion().getStateId()));
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // The gauge yields the current pendingUpdatesCount; both meters report their one-minute
        // moving rate.
        metrics.add(mvPendingUpdates.updateValue(queueSizeGauge.getValue()));
        metrics.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateMeter.getOneMinuteRate()));
        metrics.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateMeter.getOneMinuteRate()));
    }

    public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) {

        var savedSnapshot = getSavedSnapshot();

        // A snapshot is rebuilt when the caller asks for one or when none has been saved;
        // otherwise the saved snapshot is returned unchanged.
        if (snapshotRegenerationRequired || savedSnapshot == null) {
            var snapshot = new BasicRedundancySnapshot(false);

            final List<PersistedChart> charts;
            // The active gateway reads its active redundant charts and the other reads its
            // inactive ones. In both cases charts in a terminal state are filtered out, so
            // finished charts drop out of the snapshot.
            if (getContext().getRedundancyManager().isActive()) {
                charts = chartManager.getActiveRedundantCharts()
                    .stream()
                    .filter(chart -> !chart.getChartState().isTerminal())
                    .toList();
            } else {
                charts = chartManager.getInactiveRedundantCharts()
                    .stream()
                    .filter(chart -> !chart.getChartState().isTerminal())
                    .toList();
            }

            for (var chart : charts) {
                // Each signature pairs the instance id string with a copy of the chart's digest
                // bytes.
                var signature = new RedundancySignature(chart.getInstanceId().toString(), ImmutableBytes.copyOf(PersistedChart.generateChartDigest(chart)));
                snapshot.addSignature(signature);
                log.debugf("Generating sfc chart snapshot: added snapshot %s", signature);
            }

            return snapshot;
        } else {
            return savedSnapshot;
        }
    }
}
