/*
 * Holds one chart resource in the designer and switches between an editing view and a live or
 * recorded monitoring view. The chart model comes from the resource's sfc.xml data and loads into
 * a design display panel that lasts for the container's whole life. Monitoring swaps that panel
 * out of the layout for a monitor panel, and stopMonitoring puts it back. Zoom and canvas-size
 * changes resize the container to fit whichever panel is showing. Scope dataset and monitoring
 * events are refired from the container, and unsaved changes are found by comparing the model hash
 * with the latched one or by the project's change flag.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.SfcInstanceMonitor;
import com.garvozo.sfc.client.SfcMonitor;
import com.garvozo.sfc.client.SfcRecordingMonitor;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.designer.SFCDesignerHook;
import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.UUID;

import javax.swing.JPanel;

public class SfcDesignableContainer extends JPanel implements DesignableContainer {

    private final ResourcePath resourcePath;
    private final SfcWorkspace workspace;

    /**
     * The active panel for designing SFCs. This panel is always constructed for a new designable. When monitoring,
     * this display panel is detached from the component hierarchy.
     */
    private SfcDisplayPanel designPanel;

    /**
     * The active panel for monitoring an SFC. A display panel as well as monitoring features. This panel is created
     * and destroyed as needed.
     */
    private SfcMonitor monitoringPanel = null;

    /**
     * Hash of the design model recorded by the last latchChanges call.
     */
    private int modelCrc;

    SfcDesignableContainer(
            DesignerContext context,
            SfcWorkspace workspace,
            ResourcePath resourcePath) throws XmlParseException {

        super(new BorderLayout());
        this.resourcePath = resourcePath;
        this.workspace = workspace;

        // A path with no resource in the project fails with IllegalArgumentException.
        ProjectResource resource = context.getProject()
                .getResource(resourcePath)
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("Project resource '%s' not found", resourcePath)));

        ChartUIModel model = getChartUIModel(context, resource);

        ClientStepRegistry registry = ClientStepRegistry.getInstance(context);

        designPanel = new SfcDisplayPanel(registry, model);
        add(designPanel, BorderLayout.CENTER);
        Dimension prefSize = designPanel.getPreferredSize();
        designPanel.setSize(prefSize);
        setSize(prefSize);

        // Keeps the container's size matched to the panel whenever the chart's zoom or canvas size
        // changes.
        model.addPropertyChangeListener("zoom", zoomSync);
        model.addPropertyChangeListener("canvasSize", zoomSync);

        setName(resource.getResourceName());

        // Latched last, so a freshly loaded model starts out as unchanged.
        latchChanges();
    }

    /**
     * Only a resource with an sfc.xml data key can load; a missing key or null data throws
     * IllegalStateException.
     */
    private ChartUIModel getChartUIModel(DesignerContext context, ProjectResource resource) throws XmlParseException {
        // Check for the xml data file
        if (resource.getDataKeys().contains("sfc.xml")) {
            byte[] data = resource.getData("sfc.xml");

            if (data == null) {
                throw new IllegalStateException(String.format(
                        "Unable to read %s - chart has no data",
                        resourcePath));
            }

            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);

            ChartUIModel model = ChartUIModel.fromXml(bytesIn, SFCDesignerHook.get(context).getStepRegistry());
            return model;
        } else {
            throw new IllegalStateException("Unable to deserialize chart - no data file recognized on disk");
        }
    }

    /**
     * Swaps the model into the existing design panel without rebuilding it, so zoomSync has to be
     * registered again on the new model.
     */
    public void update(ProjectResource resource) throws XmlParseException {
        ChartUIModel model = getChartUIModel(workspace.getContext(), resource);

        designPanel.setModel(model);
        model.addPropertyChangeListener("zoom", zoomSync);
        model.addPropertyChangeListener("canvasSize", zoomSync);

        setName(resource.getResourceName());

        latchChanges();
    }

    /**
     * Sizes to whichever panel is showing: the monitor while monitoring, otherwise the design
     * panel.
     */
    private void updateSize() {
        if (monitoringPanel != null) {
            Dimension size = monitoringPanel.getPreferredSize();
            monitoringPanel.setSize(size);
            setSize(size);
        } else {
            Dimension prefSize = designPanel.getPreferredSize();
            designPanel.setSize(prefSize);
            setSize(prefSize);
        }

        revalidate();
        repaint();
    }

    /**
     * Relays only while a monitor is active, so events arriving with no monitor are dropped.
     */
    private PropertyChangeListener scopeDatasetRelay = evt -> {
        if (monitoringPanel != null) {
            firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    };

    private PropertyChangeListener zoomSync = evt -> updateSize();

    /**
     * Any earlier monitor is shut down first so only one exists at a time; the new monitor starts
     * at the design panel's zoom.
     */
    public void startMonitoring(UUID instanceId) {
        stopMonitoring();

        monitoringPanel = new SfcInstanceMonitor(workspace.getContext(), instanceId);

        monitoringPanel.addPropertyChangeListener("scopeDataset", scopeDatasetRelay);
        monitoringPanel.addPropertyChangeListener("zoom", zoomSync);
        monitoringPanel.setZoom(designPanel.getZoom());

        removeAll();
        add(monitoringPanel, BorderLayout.CENTER);

        revalidate();
        repaint();

        firePropertyChange("monitoring", false, true);
    }

    public void startMonitoring(RecordingMeta meta, EventTimeline recording) {
        stopMonitoring();

        monitoringPanel = new SfcRecordingMonitor(workspace.getContext(), meta, recording);

        monitoringPanel.addPropertyChangeListener("scopeDataset", scopeDatasetRelay);
        monitoringPanel.addPropertyChangeListener("zoom", zoomSync);
        monitoringPanel.setZoom(designPanel.getZoom());
        // A recording's scope dataset is published right away, whereas this instance variant waits
        // for the monitor to fire it.
        firePropertyChange("scopeDataset", null, monitoringPanel.getScopeDataset());

        removeAll();
        add(monitoringPanel, BorderLayout.CENTER);

        revalidate();
        repaint();

        firePropertyChange("monitoring", false, true);
    }

    /**
     * Does nothing when not monitoring; otherwise shuts down the monitor, detaches the relay and
     * puts the design panel back at its own size.
     */
    public void stopMonitoring() {
        if (monitoringPanel != null) {
            monitoringPanel.shutdown();
            monitoringPanel.removePropertyChangeListener("scopeDataset", scopeDatasetRelay);
            monitoringPanel = null;

            removeAll();
            add(designPanel, BorderLayout.CENTER);

            updateSize();

            // Replaces the scope dataset with an empty one that has two String columns with
            // localized name and value headers.
            firePropertyChange(
                    "scopeDataset",
                    null,
                    DatasetBuilder.newBuilder()
                            .colNames(BundleUtil.i18n("words.name"), BundleUtil.i18n("words.value"))
                            .colTypes(String.class, String.class)
                            .build());

            firePropertyChange("monitoring", true, false);
        }
    }

    public SfcMonitor getMonitoringPanel() {
        return monitoringPanel;
    }

    public boolean isMonitoring() {
        return monitoringPanel != null;
    }

    /**
     * Marks the current model state as the unchanged baseline for isChanged.
     */
    public void latchChanges() {
        modelCrc = designPanel.getModel().hashCode();
    }

    /**
     * Reports a change if either the project flags the resource as changed or the model's hash
     * differs from the latched value.
     */
    public boolean isChanged() {
        int hashCode = designPanel.getModel().hashCode();
        boolean dirty = workspace.getContext().getProject().isChanged(resourcePath);

        return dirty || hashCode != modelCrc;
    }

    public SfcDisplayPanel getDisplayPanel() {
        return designPanel;
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }
}
