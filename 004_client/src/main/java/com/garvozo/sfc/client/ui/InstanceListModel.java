/*
 * Exposes a list of chart instance infos to Swing list views. update stores the given list by
 * reference and chooses which events to fire. If the instance ids match position by position, it
 * fires a single contents-changed event. Otherwise it removes the whole old range and then adds
 * the whole new range. getSize and getElementAt always read the most recently stored list.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.scripting.ChartInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class InstanceListModel extends AbstractListModel {

    protected List<ChartInfo> chartInfos = new ArrayList<>(0);

    public InstanceListModel() {
    }

    public void update(List<ChartInfo> newList) {
        // A null list is treated as empty, so the model never holds null.
        if (newList == null) {
            newList = new ArrayList<>(0);
        }

        // The old list is kept so that its size can bound the removal event after the swap. For
        // example, replacing three instances with two different ones fires a removal of 0..2 and
        // then an addition of 0..1.
        List<ChartInfo> oldList = this.chartInfos;
        this.chartInfos = newList;

        if ( equivalent(oldList, newList ) ) {
            // Same instances in the same order: only their contents changed
            if ( chartInfos.size() > 0 ) {
                // The size check avoids firing an interval ending at -1 when the list is empty.
                fireContentsChanged(this, 0, chartInfos.size() - 1);
            }
        } else {
            // Different instances: replace the whole range
            if ( oldList.size() > 0 ) {
                fireIntervalRemoved(this, 0, oldList.size() - 1);
            }
            if ( chartInfos.size() > 0 ) {
                fireIntervalAdded(this, 0, chartInfos.size() - 1);
            }
        }
    }

    /**
     * Returns true if "equivalent". Compares only instanceID, and may not be an identity check.
     */
    private boolean equivalent(List<ChartInfo> oldList, List<ChartInfo> newList) {
        // Lists of different sizes are never equivalent. Lists of equal size are compared position
        // by position on instance id alone. Two empty lists count as equivalent, so updating from
        // empty to empty fires no event.
        if ( oldList.size() == newList.size() ) {
            for (int i = 0; i < oldList.size(); i++) {
                ChartInfo ci1 = oldList.get(i);
                ChartInfo ci2 = newList.get(i);
                if ( !ci1.getInstanceId().equals(ci2.getInstanceId())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int getSize() {
        return chartInfos.size();
    }

    @Override
    public ChartInfo getElementAt(int index) {
        return chartInfos.get(index);
    }

}
