/*
 * Captures a running chart's state as a Serializable snapshot that can be sent to a redundant peer
 * gateway. fromChart reads the live instance, its scope and its definition, walks the definition's
 * elements to build the virtual-step and enclosing-chart maps, and fills the private fields; only
 * fromChart and deserialization ever set them. Default serialization carries every field except
 * the chart model. writeObject emits the model as XML after the default fields, and readObject
 * reads it back in the same order, using the gateway step registry both ways.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.StepContainer;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.virtual.VirtualStepProperties;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.util.ElementDefinitions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the data necessary to serialize a chart to another gateway
 * in order to support redundancy.
 */
public class PersistedChart implements Serializable {

    /**
     * An explicit value keeps the stream class identity stable, instead of relying on the computed
     * one, which changes with almost any edit to the class.
     */
    private static final long serialVersionUID = 1L;

    private UUID instanceId;
    private ProjectResourceId resourceId;
    private List<UUID> currentElementIds;
    /**
     * Holds the map returned by the chart scope's getSerializableMap, not the scope object itself.
     */
    private HashMap chartScope;
    /**
     * Skipped by default serialization; readObject rebuilds it from the XML that writeObject
     * appends, or throws if that fails.
     */
    private transient ChartUIModel chartModel;

    private Map<UUID, ChartStatus.ElementStatus> elementStatus;
    private String chartPath;
    private String startedBy;
    /**
     * Keys are element ids of steps whose factory id is enclosing-step; values are the UUID read
     * from each such step's scope under instanceId.
     */
    private Map<UUID, UUID> enclosingChartMap;
    private ChartStateEnum chartState;
    /**
     * Keys are the raw NextElementIds property strings of steps whose name starts with virtual-;
     * values are those steps' element ids.
     */
    private Map<String, UUID> virtualSteps;

    /**
     * Private, so outside code can obtain instances only through fromChart or deserialization.
     */
    private PersistedChart() {
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public List<UUID> getCurrentElementIds() {
        return currentElementIds;
    }

    public HashMap getChartScope() {
        return chartScope;
    }

    public ChartUIModel getChartModel() {
        return chartModel;
    }

    public Map<UUID, ChartStatus.ElementStatus> getElementStatus() {
        return elementStatus;
    }

    public String getChartPath() {
        return chartPath;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public ChartStateEnum getChartState() {
        return chartState;
    }

    public Map<UUID, UUID> getEnclosingChartMap() {
        return enclosingChartMap;
    }

    public Map<String, UUID> getVirtualSteps() {
        return virtualSteps;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The default fields must come first, because readObject reads them back before it reads
        // the model XML.
        out.defaultWriteObject();

        try {
            String modelXml = chartModel.toXml(GatewayStepRegistry.get());
            try {
                out.writeUTF(modelXml);
            } catch (UTFDataFormatException e) {
                // writeUTF rejects, before writing anything, a string whose encoded length
                // exceeds 65535 bytes; such a model XML is written whole as an object after an
                // empty string.
                out.writeUTF("");
                out.writeObject(modelXml);
            }
        } catch (Exception e) {
            // Any failure, including one from toXml or the registry, surfaces as an IOException
            // with the cause attached, and serialization of this object stops.
            throw new IOException(e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        try {
            // An empty string here is the marker that writeObject's fallback writes; in that case
            // the full XML follows as a separate String object.
            String modelXml = in.readUTF();
            if (modelXml.isEmpty()) {
                modelXml = (String) in.readObject();
            }
            // The XML declares no encoding, so the parser reads its bytes as UTF-8.
            chartModel = ChartUIModel.fromXml(new ByteArrayInputStream(modelXml.getBytes(StandardCharsets.UTF_8)), GatewayStepRegistry.get());
        } catch (XmlParseException e) {
            // Only parse errors are wrapped; an IOException or ClassNotFoundException from the
            // stream itself propagates as declared.
            throw new IOException(e);
        }
    }

    /**
     * Reads every value from the live instance at call time; the snapshot keeps whatever objects
     * the chart's getters return, with no copying done here.
     */
    public static PersistedChart fromChart(ChartInstance chart) {
        final UUID instanceId = chart.getInstanceId();
        final ProjectResourceId resourceId = chart.getResourceId();
        final List<UUID> currentElementIds = chart.getCurrentElementIds();
        final HashMap chartScopeMap = chart.getChartScope().getSerializableMap();
        final ChartUIModel chartModel = chart.getChartDefinition().getModel();

        final Map<UUID, ChartStatus.ElementStatus> elementStatus = chart.getElementStatus();
        final String chartPath = chart.getChartPath();
        final String startedBy = chart.getStartedBy();
        final ChartStateEnum chartState = chart.getChartState();
        final Map<UUID, UUID> enclosingChartMap = new HashMap<UUID, UUID>();
        final HashMap<String, UUID> virtualSteps = new HashMap<>();

        // Map virtual steps by their next element ids, and enclosing steps to their enclosed charts
        for (ElementDefinition definition : ElementDefinitions.walk(chart.getChartDefinition().getBeginElement())) {
            if (definition instanceof StepDefinition) {
                StepDefinition sd = (StepDefinition) definition;

                String name = (String) sd.getProperties().get(ChartStepProperties.Name);
                // StringUtils.startsWith returns false for a null name, so unnamed steps never
                // count as virtual.
                if (StringUtils.startsWith(name, "virtual-")) {
                    String nextSteps = (String) sd.getProperties().get(VirtualStepProperties.NextElementIds);
                    // Blank or missing next ids are not recorded. Two virtual steps with the same
                    // next-ids string share one key, so the one visited later replaces the earlier
                    // entry.
                    if (!StringUtils.isBlank(nextSteps)) {
                        virtualSteps.put(nextSteps, sd.getElementId());
                    }
                }

                if ("enclosing-step".equals(sd.getFactoryId())) {
                    // The cast requires the runtime element for an enclosing-step definition to be
                    // a StepContainer; any other type throws ClassCastException and no snapshot is
                    // produced.
                    StepContainer sc = (StepContainer) chart.getElement(sd.getElementId());
                    UUID enclosedChartId = (UUID) sc.getScopeContext().getStepScope().get("instanceId");
                    enclosingChartMap.put(sd.getElementId(), enclosedChartId);
                }
            }
        }

        PersistedChart newChart = new PersistedChart();
        newChart.instanceId = instanceId;
        newChart.resourceId = resourceId;
        newChart.currentElementIds = currentElementIds;
        newChart.chartScope = chartScopeMap;
        newChart.chartModel = chartModel;
        newChart.elementStatus = elementStatus;
        newChart.chartPath = chartPath;
        newChart.startedBy = startedBy;
        newChart.chartState = chartState;
        newChart.enclosingChartMap = enclosingChartMap;
        newChart.virtualSteps = virtualSteps;

        return newChart;
    }
}
