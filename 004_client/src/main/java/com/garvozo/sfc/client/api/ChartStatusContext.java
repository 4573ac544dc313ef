/*
 * Holds the latest chart status snapshot, or none, and answers per-element state queries against
 * it for painting code. Each time update replaces the snapshot, change listeners are notified.
 * Lookups use the snapshot's element-status map, keyed by element id. When there is no snapshot,
 * no entry, or an entry of the wrong kind, the query methods return Inactive results instead of
 * null.
 */
package com.garvozo.sfc.client.api;

import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.Optional;

/**
 * A class to hold the current chart status for the purpose of notifying listeners
 * of state changes.
 */
public class ChartStatusContext extends AbstractChangeable {
    private Optional<ChartStatus> chartStatus = Optional.empty();
    private int anim = 0;

    public void update(Optional<ChartStatus> status) {
        // Replaces the whole snapshot; passing Optional.empty() makes every later query report
        // Inactive. Listeners fire after the assignment, so they read the new value.
        this.chartStatus = status;

        fireStateChanged();
    }


    public Optional<ChartStatus> getChartStatus() {
        return chartStatus;
    }

    public int getAnimationFrame() {
        return anim;
    }

    public ElementStateEnum getElementState(ChartUIElement element) {
        if (chartStatus.isPresent()) {
            ChartStatus.ElementStatus status = chartStatus.get().getElementStatus().get(element.getId());

            if (status != null) {
                return status.getElementState();
            }
        }

        return ElementStateEnum.Inactive;
    }


    public ChartStatus.StepElementStatus getStepStatus(ChartUIElement element) {
        if (chartStatus.isPresent() && chartStatus.get().getElementStatus().containsKey(element.getId())) {
            ChartStatus.ElementStatus status = chartStatus.get().getElementStatus().get(element.getId());

            if (status instanceof ChartStatus.StepElementStatus) {
                return (ChartStatus.StepElementStatus) status;
            }
        }

        // Reached when there is no snapshot, no entry for this id, or the entry is not a step
        // status. A fresh Inactive placeholder is returned so callers never receive null.
        return new ChartStatus.StepElementStatus(element.getId(), ElementStateEnum.Inactive, null, false);
    }

    public ChartStatus.TransitionElementStatus getTransitionStatus(ChartUIElement element) {
        if (chartStatus.isPresent() && chartStatus.get().getElementStatus().containsKey(element.getId())) {
            ChartStatus.ElementStatus status = chartStatus.get().getElementStatus().get(element.getId());

            if (status instanceof ChartStatus.TransitionElementStatus) {
                return (ChartStatus.TransitionElementStatus) status;
            }
        }

        return new ChartStatus.TransitionElementStatus(element.getId(), ElementStateEnum.Inactive, null, null);
    }
}
