/*
 * Live view of one chart instance, kept current by polling over RPC. The constructor shows a
 * loading label and runs MonitorStart off the Swing thread to fetch the first status with its
 * serialized UI model. Its done() either builds the display through init or shows an error label.
 * init starts a polling chain: pollAgain queues pollLater on the execution manager, which runs
 * MonitorPoll, whose done() calls update, which calls pollAgain again. The chain ends on a missing
 * status, a terminal chart state, or shutdown clearing running. Each result refreshes lastStatus,
 * the scope table and the instanceSuspended property.
 */
package com.garvozo.sfc.client;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.tuple.Pair;

public class SfcInstanceMonitor extends SfcMonitor {

    private final SfcRpcFunctions rpc = ModuleRPCFactory.create("com.garvozo.sfc", SfcRpcFunctions.class);
    private final UUID instanceId;
    /**
     * Mirrors isBreakpointActive of the latest status. Every change goes through
     * setInstanceSuspended, which fires "instanceSuspended".
     */
    private boolean instanceSuspended = false;
    private ChartStatus lastStatus = null;
    /**
     * Delay before the next poll. It is counted from when a result arrives, so the real interval
     * is 500 ms plus the RPC time, and a new poll is queued only after the previous one returns.
     */
    private int pollRate = 500;  // ms
    /**
     * Cleared by shutdown and checked in update, pollLater and pollAgain. A poll already in flight
     * when shutdown runs has its result dropped, and no further poll is scheduled.
     */
    private boolean running = true;

    public SfcInstanceMonitor(ClientContext context, UUID instanceId) {
        super(context); 
        this.instanceId = instanceId;
        showLoading();
        new MonitorStart().execute();
    }

    public void shutdown() {
        running = false;
        if (display != null) {
            display.updateStatus(NO_STATUS);
        }
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    /**
     * Called on the Swing thread from MonitorStart.done. It replaces the loading label with the
     * display. The anonymous subclass forwards the display's context-menu hook to this monitor's
     * overridable method, so subclasses of the monitor decide which menus are attached.
     */
    private void init(ChartUIModel model, ChartStatus status) {
        removeAll();

        display = new SfcDisplayPanel(ClientStepRegistry.getInstance(context), model) {
            @Override
            protected void addContextMenuMouseListener(JComponent component) {
                SfcInstanceMonitor.this.addContextMenuMouseListener(component);
            }
        };
        // Zoom and legend values set while the chart was still loading are applied here, once the
        // display exists.
        display.setZoom(zoom);
        display.setLegendVisible(legendVisible);
        add(display, "push,grow");
        revalidate();
        lastStatus = status;
        display.updateStatus(Optional.of(status));
        updateScopeTable(Optional.of(status));
        setInstanceSuspended(status.isBreakpointActive());
        // Starts the polling chain, unless the first status is already terminal.
        pollAgain(status);

        // Keeps the zoom field in step when the model's zoom changes, and re-fires the change as
        // this panel's own "zoom" property.
        model.addPropertyChangeListener("zoom", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                zoom = (Float) evt.getNewValue();
                firePropertyChange("zoom", evt.getOldValue(), evt.getNewValue());
            }
        });
    }

    /**
     * Empty hook that subclasses override to attach context menus to display components.
     */
    protected void addContextMenuMouseListener(JComponent component) {
    }

    /**
     * An empty status clears lastStatus and the suspended flag. Because ifPresent then skips
     * pollAgain, it also ends polling. For example, an RPC that returns null becomes
     * Optional.empty() and no further poll is queued.
     */
    private void update(Optional<ChartStatus> opt) {
        if (running) {
            lastStatus = opt.orElse(null);
            if (display != null) {
                display.updateStatus(opt);
            }
            updateScopeTable(opt);
            setInstanceSuspended(opt.isPresent() && opt.get().isBreakpointActive());
            opt.ifPresent(this::pollAgain);
        }
    }

    public Optional<ChartStatus> getLastStatus() {
        return Optional.ofNullable(lastStatus);
    }

    private void setInstanceSuspended(boolean suspended) {
        boolean old = instanceSuspended;
        instanceSuspended = suspended;
        firePropertyChange("instanceSuspended", old, suspended);
    }

    public boolean isInstanceSuspended() {
        return instanceSuspended;
    }

    public boolean isMonitoring(UUID instance) {
        return instanceId.equals(instance);
    }

    public String getBannerMessage() {
        return BundleUtil.i18n("sfc.InstanceBanner.Message", instanceId);
    }

    /**
     * Runs on an execution-manager thread. The SwingWorker moves the RPC onto a worker thread and
     * the result handling onto the Swing thread.
     */
    private Runnable pollLater = () -> {
        if (running) {
            new MonitorPoll().execute();
        }
    };

    private void pollAgain(ChartStatus status) {
        // A terminal chart state stops scheduling, so a finished chart is polled no more.
        if (running && !(status.getChartState().isTerminal())) {
            context.getExecutionManager().executeOnce(pollLater, pollRate, TimeUnit.MILLISECONDS);
        }
    }

    private class MonitorStart extends SwingWorker<Pair<ChartUIModel, ChartStatus>, Void> {

        protected Pair<ChartUIModel, ChartStatus> doInBackground() throws Exception {
            // The first request passes true, and its status must carry the serialized model. A
            // missing status or model fails the worker, and done() then shows the error.
            ChartStatus status = rpc.getChartStatus(instanceId, true);
            if (status == null) {
                throw new Exception("Chart instance missing");
            }
            if (status.getModel().isPresent()) {
                byte[] serializedModel = status.getModel().get();
                ChartUIModel model = (ChartUIModel) context.deserialize(serializedModel, log.getLogger());
                return Pair.of(model, status);
            } else {
                throw new IllegalArgumentException("Chart UI model missing.");
            }
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any failure from doInBackground wrapped in ExecutionException.
                // Its cause is logged and shown as the error label's text.
                Pair<ChartUIModel, ChartStatus> results = get();
                init(results.getLeft(), results.getRight());
            } catch (ExecutionException ex) {
                log.error("Error getting chart status.", ex.getCause());
                removeAll();
                JLabel errorLabel = new JLabel(ex.getCause().toString());
                errorLabel.setIcon(new ImageIcon(getClass().getResource("/img/warning_sign.png")));
                add(errorLabel, "ax 50%, ay 50%");
            } catch (InterruptedException e) {
            }

        }

    }

    private class MonitorPoll extends SwingWorker<ChartStatus, Void> {

        protected ChartStatus doInBackground() {
            // Later polls pass false, since the model was already deserialized in MonitorStart.
            return rpc.getChartStatus(instanceId, false);
        }

        @Override
        protected void done() {
            try {
                update(Optional.ofNullable(get()));
            } catch (Exception ex) {
                log.error("Error getting chart status.", ex);
                update(NO_STATUS);
            }
        }
    }
}
