// Stand-in for the host platform's dataset that shows the rows of several datasets (of the first one's columns) one after another.
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;

import java.util.List;

public class CacheAggregateDataset implements Dataset {
    private final List<Dataset> datasets;

    public CacheAggregateDataset(List<Dataset> datasets) {
        this.datasets = List.copyOf(datasets);
    }

    @Override
    public List<String> getColumnNames() {
        return datasets.get(0).getColumnNames();
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return datasets.get(0).getColumnTypes();
    }

    @Override
    public int getColumnCount() {
        return datasets.get(0).getColumnCount();
    }

    @Override
    public int getRowCount() {
        return datasets.stream().mapToInt(Dataset::getRowCount).sum();
    }

    @Override
    public Object getValueAt(int row, int col) {
        int r = row;
        for (Dataset d : datasets) {
            if (r < d.getRowCount()) {
                return d.getValueAt(r, col);
            }
            r -= d.getRowCount();
        }
        throw new IndexOutOfBoundsException("Row " + row + " of " + getRowCount());
    }
}
