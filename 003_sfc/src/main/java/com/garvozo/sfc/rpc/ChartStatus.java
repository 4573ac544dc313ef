/*
 * A serializable snapshot of a running chart: its state, its chart scope as JSON, an optional
 * model byte array and a status for each element keyed by element id. Element statuses share one
 * interface and come in step, transition and parallel forms. Steps add a breakpoint flag, and
 * transitions add the most recent qualified value. The snapshot is returned to RPC callers and
 * carried by the recorder events, which rebuild it from JSON.
 */
package com.garvozo.sfc.rpc;

import com.google.common.base.Optional;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ElementStateEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartStatus implements Serializable {
    private final Optional<byte[]> model;
    /**
     * Kept as text; getChartScopeJson parses a new JSONObject on each call, so edits to a returned
     * object never reach this snapshot.
     */
    private final String chartScopeJson;
    private final ChartStateEnum chartState;
    private final Map<UUID, ElementStatus> elementStatus;

    /**
     * chartScopeJson must be non-null because toString is called on it. A null model becomes an
     * absent Optional, and the element map is stored as given, not copied.
     */
    public ChartStatus(byte[] model, JSONObject chartScopeJson, ChartStateEnum chartState, Map<UUID, ElementStatus> elementStatus) {
        this.model = Optional.fromNullable(model);
        this.chartState = chartState;
        this.elementStatus = elementStatus;
        this.chartScopeJson = chartScopeJson.toString();
    }

    public Optional<byte[]> getModel() {
        return model;
    }

    public JSONObject getChartScopeJson() throws JSONException {
        return new JSONObject(chartScopeJson);
    }

    public ChartStateEnum getChartState() {
        return chartState;
    }

    public Map<UUID, ElementStatus> getElementStatus() {
        return elementStatus;
    }

    /**
     * Returns true as soon as any step status has its breakpoint set. Transition and parallel
     * statuses are never checked, and an empty map gives false.
     */
    public boolean isBreakpointActive() {
        for (ElementStatus status : elementStatus.values()) {
            if (status instanceof StepElementStatus && ((StepElementStatus) status).isBreakpointActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The common view of an element's status; the concrete class tells its kind, which
     * ChartStatusEvent uses to label it transition or step.
     */
    public interface ElementStatus extends Serializable {
      UUID getElementId();

      ElementStateEnum getElementState();

      Date getLastActivation();
    }

    public static class StepElementStatus implements ElementStatus {
        private final UUID id;
        private final ElementStateEnum state;
        private final Date lastActivation;
        /**
         * Always false in statuses rebuilt from a recording, since the JSON form drops it.
         */
        private final boolean breakpointActive;

        public StepElementStatus(UUID id, ElementStateEnum state, Date lastActivation, boolean breakpointActive) {
            this.id = id;
            this.state = state;
            this.lastActivation = lastActivation;
            this.breakpointActive = breakpointActive;
        }

        @Override
        public UUID getElementId() {
            return id;
        }

        @Override
        public ElementStateEnum getElementState() {
            return state;
        }

        @Override
        public Date getLastActivation() {
            return lastActivation;
        }

        public boolean isBreakpointActive() {
            return breakpointActive;
        }

        /**
         * The state, as the legend labels its row.
         */
        @Override
        public String toString() {
            return String.valueOf(state);
        }
    }

    public static class TransitionElementStatus implements ElementStatus {
        private final UUID id;
        private final ElementStateEnum state;
        private final Date lastActivation;
        /**
         * May be null, as in statuses rebuilt from a recording; toString then shows the state
         * alone.
         */
        private final QualifiedValue mostRecentValue;

        public TransitionElementStatus(UUID id, ElementStateEnum state, Date lastActivation, QualifiedValue mostRecentValue) {
            this.id = id;
            this.state = state;
            this.lastActivation = lastActivation;
            this.mostRecentValue = mostRecentValue;
        }

        @Override
        public UUID getElementId() {
            return id;
        }

        @Override
        public ElementStateEnum getElementState() {
            return state;
        }

        @Override
        public Date getLastActivation() {
            return lastActivation;
        }

        public QualifiedValue getMostRecentValue() {
            return mostRecentValue;
        }

        /**
         * The state and, where there is one, the most recent value, as the legend labels its row.
         */
        @Override
        public String toString() {
            return mostRecentValue == null ? String.valueOf(state) : state + " (" + mostRecentValue.getValue() + ")";
        }
    }

    /**
     * Has no toString override, and the recorder JSON labels it step, so after a round trip it
     * comes back as a StepElementStatus.
     */
    public static class ParallelElementStatus implements ElementStatus {
        private final UUID id;
        private final ElementStateEnum state;
        private final Date lastActivation;

        public ParallelElementStatus(UUID id, ElementStateEnum state, Date lastActivation) {
            this.id = id;
            this.state = state;
            this.lastActivation = lastActivation;
        }

        @Override
        public UUID getElementId() {
            return id;
        }

        @Override
        public ElementStateEnum getElementState() {
            return state;
        }

        @Override
        public Date getLastActivation() {
            return lastActivation;
        }
    }

}
