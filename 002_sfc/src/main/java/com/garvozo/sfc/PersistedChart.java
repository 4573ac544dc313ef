/*
 * Captures a running chart instance's state as a serializable snapshot and hashes that state into
 * a SHA-256 digest. A snapshot is filled either by fromChart, which copies the instance's fields
 * and walks its definition for virtual steps and enclosing steps, or by the builder. Java
 * serialization writes the default fields and then the transient UI model as XML. readObject reads
 * them back in that same order and converts an old resource id field into the current type.
 * generateChartDigest flattens the fields and scope into text entries, sorts them and feeds them
 * to the digest, skipping running time.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.sfc.api.PyChartScope;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.MDC;

public class PersistedChart implements Serializable {
    /**
     * These labels name each entry in the digest for trace logging only. The digest itself hashes
     * the entry values, each paired with its related key, so renaming a label never changes a
     * digest.
     */
    private static final String INSTANCE_ID = "chart instance id";
    private static final String RESOURCE_ID = "resource id";
    private static final String CURRENT_ELEMENT_ID = "current element id";
    private static final String SCOPE_KEY = "scope key";
    private static final String SCOPE_VALUE = "scope value";
    private static final String ELEMENT_STATUS_KEY = "element status key";
    private static final String ELEMENT_STATUS_VALUE = "element status value";
    private static final String CHART_PATH = "chart path";
    private static final String STARTED_BY = "started by";
    private static final String CHART_STATE = "chart state";
    private static final String ENCLOSING_CHART_KEY = "enclosing chart key";
    private static final String ENCLOSING_CHART_VALUE = "enclosing chart value";
    private static final String VIRTUAL_STEP_KEY = "virtual step key";
    private static final String VIRTUAL_STEP_VALUE = "virtual step value";

    // Key Name from PyChartScope
    private static final String RUNNING_TIME = "runningTime";

    /**
     * Changing this value makes streams written with the current value fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used only for per-entry trace output in generateChartDigest.
     */
    private static LoggerEx digestLogger = LoggerEx.newBuilder()
            .mdcContext("redundant-provider", "sfc")
            .build("com.garvozo.sfc.RedundancyStateProvider.DigestBuilder");

    private UUID instanceId;
    /**
     * Set only when an older stream carries it. readObject turns it into resourceIdentifier and
     * then nulls it, and neither fromChart nor the builder sets it.
     */
    private ProjectResourceId resourceId;
    /**
     * The value returned by getResourceId and the one hashed into the digest.
     */
    private ResourceId resourceIdentifier;
    private List<UUID> currentElementIds;
    private PyChartScope chartScope;
    /**
     * Skipped by defaultWriteObject and carried as XML by writeObject and readObject instead. It
     * must be non-null before serialization, or toXml throws and the failure surfaces as an
     * IOException.
     */
    private transient ChartUIModel chartModel;
    private Map<UUID, ChartStatus.ElementStatus> elementStatus;
    private String chartPath;
    private String startedBy;
    /**
     * Maps each enclosing step's element id to the instance id stored in that step's scope under
     * "instanceId".
     */
    private Map<UUID, UUID> enclosingChartMap;
    private ChartStateEnum chartState;
    /**
     * Maps a virtual step's NextElementIds text to that step's own element id.
     */
    private Map<String, UUID> virtualSteps;


    // Instances come from fromChart or the builder
    private PersistedChart() {
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    public ResourceId getResourceId() {
        return resourceIdentifier;
    }

    public List<UUID> getCurrentElementIds() {
        return currentElementIds;
    }

    public PyChartScope getChartScope() {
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

    /**
     * The stream layout is the default fields, then a UTF string, then, only when that string is
     * empty, the XML as an object. readObject depends on this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        try {
            // toXml is given the shared step registry, the same one readObject passes to fromXml.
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
            throw new IOException(e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Update from the old serialization format where ResourceId was ProjectResourceId
        if (resourceId != null) {
            resourceIdentifier = new ResourceId(
                    resourceId.getProjectName(),
                    new ResourcePath(
                            new ResourceType(
                                resourceId.getResourceType().moduleId(),
                                resourceId.getResourceType().typeId()),
                            resourceId.getResourcePath().getPath().toString()));
            // Clearing the old field means that writing this object again carries only
            // resourceIdentifier.
            resourceId = null;
        }
        try {
            // Must mirror writeObject's writeUTF, and its object after an empty string.
            String modelXml = in.readUTF();
            if (modelXml.isEmpty()) {
                // Reached only after the fallback in writeObject, where the long XML followed the
                // empty string as a String object.
                modelXml = (String) in.readObject();
            }
            // The XML declares no encoding, so the parser reads its bytes as UTF-8.
            chartModel = ChartUIModel.fromXml(
                new ByteArrayInputStream(modelXml.getBytes(StandardCharsets.UTF_8)),
                    GatewayStepRegistry.get());
        } catch (XmlParseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Stores what the instance's getters return rather than building its own lists or maps. Only
     * the two lookup maps are built here.
     */
    public static PersistedChart fromChart(ChartInstance chart) {
        UUID instanceId = chart.getInstanceId();
        ResourceId resourceId = chart.getResourceId();
        List<UUID> currentElementIds = chart.getCurrentElementIds();
        ChartUIModel chartModel = chart.getChartDefinition().getModel();
        Map<UUID, ChartStatus.ElementStatus> elementStatus = chart.getElementStatus();
        String chartPath = chart.getChartPath();
        String startedBy = chart.getStartedBy();
        ChartStateEnum chartState = chart.getChartState();

        Map<UUID, UUID> enclosingChartMap = new HashMap<>();
        HashMap<String, UUID> virtualSteps = new HashMap<>();
        // Visits each definition yielded by walking from the begin element. Only step definitions
        // feed the two maps.
        for (ElementDefinition definition : ElementDefinitions.walk(chart.getChartDefinition().getBeginElement())) {
            if (definition instanceof StepDefinition) {
                var sd = (StepDefinition) definition;
                String name = (String) sd.getProperties().get(ChartStepProperties.Name);
                // StringUtils.startsWith returns false for a null name, so an unnamed step is
                // never treated as virtual.
                if (StringUtils.startsWith(name, "virtual-")) {
                    String nextSteps = (String) sd.getProperties().get(VirtualStepProperties.NextElementIds);
                    // Null or blank next ids are skipped. If two virtual steps share the same next
                    // ids text, the later one visited overwrites the earlier.
                    if (!StringUtils.isBlank(nextSteps)) {
                        virtualSteps.put(nextSteps, sd.getElementId());
                    }
                }
                // This check is independent of the virtual-name check, so one step can appear in
                // both maps.
                if ("enclosing-step".equals(((StepDefinition) definition).getFactoryId())) {
                    // Reads the runtime element for this step rather than its definition, because
                    // the enclosed chart's instance id lives in the step's scope.
                    var sc = (StepContainer) chart.getElement(sd.getElementId());
                    UUID enclosedChartId =  (UUID) sc.getScopeContext().getStepScope().get("instanceId");
                    enclosingChartMap.put(sd.getElementId(), enclosedChartId);
                }
            }
        }

        PersistedChart newChart = new PersistedChart();
        newChart.instanceId = instanceId;
        newChart.resourceIdentifier = resourceId;
        newChart.currentElementIds = currentElementIds;
        newChart.chartScope = chart.getChartScope();
        newChart.chartModel = chartModel;
        newChart.elementStatus = elementStatus;
        newChart.chartPath = chartPath;
        newChart.startedBy = startedBy;
        newChart.chartState = chartState;
        newChart.enclosingChartMap = enclosingChartMap;
        newChart.virtualSteps = virtualSteps;

        return newChart;
    }

    /**
     * Dereferences instanceId, currentElementIds, chartScope, elementStatus, chartState and both
     * lookup maps directly, so every one of them must be set. The builder does not require this.
     * The MDC key is removed again when the try block closes.
     */
    public static byte[] generateChartDigest(PersistedChart chart) {
        try (var cl = MDC.putCloseable("chart-instance-id", chart.getInstanceId().toString())) {
            // Flatten all Data into a List
            List<DigestEntry> digestEntries = new ArrayList<>();
            // Key entries carry no related key, so their digest text is just the value's toString.
            flattenChartEntry(digestEntries, INSTANCE_ID, chart.instanceId, null);
            flattenChartEntry(digestEntries, RESOURCE_ID, chart.getResourceId(), null);
            chart.getCurrentElementIds().forEach(elementId -> flattenChartEntry(digestEntries, CURRENT_ELEMENT_ID, elementId, null));
            // Example: a scope of {"a": {"b": 1}} gives a key entry with text "a". Its map value
            // then recurses with the related key "a.b", giving the text "a.b=1".
            Set<Map.Entry<?,?>> scopeSet = chart.chartScope.entrySet();
            for (Map.Entry<?, ?> entry : scopeSet) {
                if (!RUNNING_TIME.equals(entry.getKey())) {
                    flattenChartEntry(digestEntries, SCOPE_KEY, entry.getKey(), null);
                    flattenChartEntry(digestEntries, SCOPE_VALUE, entry.getValue(), entry.getKey().toString());
                }
            }
            chart.elementStatus.forEach((key, value) -> {
                flattenChartEntry(digestEntries, ELEMENT_STATUS_KEY, key, null);
                flattenChartEntry(digestEntries, ELEMENT_STATUS_VALUE, value, key.toString());
            });
            flattenChartEntry(digestEntries, CHART_PATH, chart.getChartPath(), null);
            flattenChartEntry(digestEntries, STARTED_BY, chart.getStartedBy(), null);
            // The enum constant's name is hashed, so renaming a constant changes digests.
            flattenChartEntry(digestEntries, CHART_STATE, chart.chartState.name(), null);
            chart.enclosingChartMap.forEach((key, value) -> {
                flattenChartEntry(digestEntries, ENCLOSING_CHART_KEY, key, null);
                flattenChartEntry(digestEntries, ENCLOSING_CHART_VALUE, value, key.toString());
            });
            chart.virtualSteps.forEach((key, value) -> {
                flattenChartEntry(digestEntries, VIRTUAL_STEP_KEY, key, null);
                // The related key is the String key itself, giving the text "nextIds=stepUuid".
                flattenChartEntry(digestEntries, VIRTUAL_STEP_VALUE, value, key);
            });

            // Sort the list so that the entries are in a repeatable order (some of the lookups above iterate
            // over maps that are unordered)
            digestEntries.sort(Comparator.comparing(DigestEntry::digestText));

            DigestBuilder digestBuilder = DigestBuilder.sha256();
            for (DigestEntry digestEntry : digestEntries) {
                // The guard skips building the message strings when trace output is off.
                if (digestLogger.isTraceEnabled()) {
                    if (digestEntry.relatedKey != null)
                        digestLogger.trace("Calculating digest for property '%s' with value '%s'. Related key='%s'.".formatted(digestEntry.property, digestEntry.value, digestEntry.relatedKey));
                    else
                        digestLogger.trace("Calculating digest for property '%s' with value '%s'".formatted(digestEntry.property, digestEntry.value));
                }
                // Only digestText reaches the hash. The property label and the separate related
                // key appear only in the trace lines.
                digestBuilder.update(digestEntry.digestText());
            }
            return digestBuilder.build();
        }
    }

    /**
     * property is a label for logging. value and relatedKey together form the hashed text.
     */
    private record DigestEntry(String property, String value, @Nullable String relatedKey) {
        /**
         * The value after its related key, so that the same values under other keys digest apart.
         */
        String digestText() {
            return relatedKey == null ? value : relatedKey + "=" + value;
        }
    }

    /**
     * Nested maps are recursed into, and each nested key becomes the property label and is joined
     * to relatedKey. Null values add nothing, so a null and an absent entry digest the same.
     * Everything else contributes its toString.
     */
    private static void flattenChartEntry(List<DigestEntry> entries, String property, Object value, @Nullable String relatedKey) {
        if (value != null) {
            if (value instanceof Map<?,?>) {
                var map = (Map<?,?>) value;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Running time is left out of the digest
                    if (!RUNNING_TIME.equals(entry.getKey()))
                        flattenChartEntry(entries, entry.getKey().toString(), entry.getValue(), relatedKey + "." + entry.getKey());
                }
            } else {
                // Non-map values contribute their toString. For example, a UUID contributes its
                // canonical hyphenated form.
                entries.add(new DigestEntry(property, value.toString(), relatedKey));
            }
        }
    }

    /**
     * Every setter writes into one shared instance, and build returns that same object, so later
     * setter calls also change a chart already returned. Fields never set stay null. There is no
     * setter for the chart model.
     */
    public static class PersistedChartStateBuilder {
        private final PersistedChart persistedChart;

        public PersistedChartStateBuilder() {
            this.persistedChart = new PersistedChart();
        }

        public PersistedChart build() {
            return persistedChart;
        }

        public PersistedChartStateBuilder instanceId(UUID instanceId) {
            persistedChart.instanceId = instanceId;
            return this;
        }

        public PersistedChartStateBuilder resourceId(ResourceId resourceId) {
            persistedChart.resourceIdentifier = resourceId;
            return this;
        }

        public PersistedChartStateBuilder currentElementIds(List<UUID> currentElementIds) {
            persistedChart.currentElementIds = currentElementIds;
            return this;
        }

        public PersistedChartStateBuilder chartScope(PyChartScope chartScope) {
            persistedChart.chartScope = chartScope;
            return this;
        }

        /**
         * Accepts only a HashMap even though the field is declared as a Map.
         */
        public PersistedChartStateBuilder elementStatus(HashMap<UUID, ChartStatus.ElementStatus> elementStatus) {
            persistedChart.elementStatus = elementStatus;
            return this;
        }

        public PersistedChartStateBuilder chartPath(String chartPath) {
            persistedChart.chartPath = chartPath;
            return this;
        }

        public PersistedChartStateBuilder startedBy(String startedBy) {
            persistedChart.startedBy = startedBy;
            return this;
        }

        public PersistedChartStateBuilder chartState(ChartStateEnum chartState) {
            persistedChart.chartState = chartState;
            return this;
        }

        /**
         * As with elementStatus, the parameter is narrowed to HashMap.
         */
        public PersistedChartStateBuilder enclosingChartMap(HashMap<UUID, UUID> enclosingChartMap) {
            persistedChart.enclosingChartMap = enclosingChartMap;
            return this;
        }

        public PersistedChartStateBuilder virtualSteps(HashMap<String, UUID> virtualSteps) {
            persistedChart.virtualSteps = virtualSteps;
            return this;
        }
    }

    /**
     * Equivalent to calling the builder's public constructor.
     */
    public static PersistedChartStateBuilder newBuilder() {
        return new PersistedChartStateBuilder();
    }
}
