/*
 * Abstract base panel for chart monitors. It holds the zoom, the legend flag, the display panel
 * and the scope dataset that subclasses share. The setters store their values so that a display
 * created later can pick them up, and they forward to the display once it exists. updateScopeTable
 * turns a status's chart-scope JSON into a two-column, key-sorted dataset and publishes it as
 * "scopeDataset". Subclasses supply the instance identity, the banner text and shutdown.
 */
package com.garvozo.sfc.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.sfc.rpc.ChartStatus;

import java.awt.Color;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SfcMonitor extends JPanel {
    /**
     * Shared empty value that subclasses pass to clear the display and the scope table.
     */
    public static final Optional<ChartStatus> NO_STATUS = Optional.empty();

    final LoggerEx log = LogUtil.getLogger("SFC-Monitor-Panel");

    float zoom = 1.0f;
    boolean legendVisible = true;
    final ClientContext context;
    SfcDisplayPanel display;
    Dataset scopeDataset = null;

    SfcMonitor(ClientContext context) {
        super(new MigLayout("ins 0,fill"));
        this.context = context;
    }

    public float getZoom() {
        // Before a display exists this returns the stored zoom; afterwards it returns the
        // display's own zoom, which can have changed there.
        return display == null ? zoom : display.getZoom();
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        if (display != null) {
            display.setZoom(zoom);
        }
    }

    public void setLegendVisible(boolean visible) {
        legendVisible = visible;
        if (display != null) {
            display.setLegendVisible(visible);
        }
    }

    public boolean isLegendVisible() {
        return legendVisible;
    }

    /**
     * The loading label stays until a subclass calls removeAll and adds the display or an error
     * label.
     */
    void showLoading() {
        LoadingLabel loadingLabel = new LoadingLabel();
        loadingLabel.setIcon(LoadingLabel.LOADING_GIF);
        add(loadingLabel, "ax 50%, ay 50%");
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    /**
     * With an empty status the dataset still has the Name and Value columns but no rows, and it is
     * never null. If a JSONException is thrown partway through, the rows already added are kept
     * and the warning is logged.
     */
    protected void updateScopeTable(Optional<ChartStatus> opt) {
        Dataset oldDataset = scopeDataset;
        DatasetBuilder builder = DatasetBuilder.newBuilder()
            .colNames("Name", "Value")
            .colTypes(String.class, String.class);
        if (opt.isPresent()) {
            ChartStatus status = opt.get();
            try {
                JSONObject scope = status.getChartScopeJson();
                // Keys are sorted, so rows appear alphabetically; for example, the keys "step",
                // "count" give the rows count, then step.
                Iterator iter = scope.keySet().stream().sorted().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    Object value = scope.get(key);
                    builder.addRow(new Object[]{TypeUtilities.toString(key), TypeUtilities.toString(value)});
                }
            } catch (JSONException e) {
                log.warn("Malformed JSON in chart scope object", e);
            }
        }
        Dataset newDataset = builder.build();
        scopeDataset = newDataset;
        firePropertyChange("scopeDataset", oldDataset, newDataset);
    }

    public abstract boolean isMonitoring(UUID instance);

    public abstract UUID getInstanceId();

    public Dataset getScopeDataset() {
        return scopeDataset;
    }

    public abstract String getBannerMessage();

    public abstract void shutdown();

}
