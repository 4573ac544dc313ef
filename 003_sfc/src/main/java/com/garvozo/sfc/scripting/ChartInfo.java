/*
 * Carries the details of one running chart instance in final fields: its resource, instance UUID,
 * path, start time, who started it, its state and an optional key parameter. The scripting wrapper
 * turns lists of these into dataset rows. It reads the key parameter through the Optional getters
 * and unwraps a missing name or value to null.
 */
package com.garvozo.sfc.scripting;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.sfc.ChartStateEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

public class ChartInfo implements Serializable {
    private final ProjectResourceId resourceId;
    private final UUID instanceId;
    private final String chartPath;
    private final Date startDate;
    private final String startedBy;
    private final ChartStateEnum chartState;
    private final String keyParamName;
    private final Object keyParamValue;

    /**
     * Only keyParamName and keyParamValue are marked nullable; every argument is stored exactly as
     * given, with no checks.
     */
    public ChartInfo(ProjectResourceId resourceId, UUID instanceId, String chartPath, Date startDate, String startedBy, ChartStateEnum chartState, @Nullable String keyParamName, @Nullable Object keyParamValue) {
        this.resourceId = resourceId;
        this.instanceId = instanceId;
        this.chartPath = chartPath;
        this.startDate = startDate;
        this.startedBy = startedBy;
        this.chartState = chartState;
        this.keyParamName = keyParamName;
        this.keyParamValue = keyParamValue;
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    public String getChartPath() {
        return chartPath;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public ChartStateEnum getChartState() {
        return chartState;
    }

    /**
     * A null name becomes Optional.empty(), so callers must handle the case where the chart has no
     * key parameter.
     */
    public Optional<String> getKeyParamName() {
        return Optional.ofNullable(keyParamName); }

    /**
     * This is empty whenever the stored value is null, even if a key name is present, so name and
     * value can differ in presence.
     */
    public Optional<Object> getKeyParamValue() {
        return Optional.ofNullable(keyParamValue);
    }
}
