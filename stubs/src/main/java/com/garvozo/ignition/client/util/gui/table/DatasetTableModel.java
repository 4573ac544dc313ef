// Stand-in for the host platform's table model that shows a dataset (none: an empty table); the dataset may be replaced.
package com.garvozo.ignition.client.util.gui.table;

import com.garvozo.ignition.common.Dataset;

import javax.swing.table.AbstractTableModel;

public class DatasetTableModel extends AbstractTableModel {
    private Dataset dataset;

    public DatasetTableModel(Dataset dataset) {
        this.dataset = dataset;
    }

    /** An empty table until a dataset is set. */
    public DatasetTableModel() {
        this(null);
    }

    /** Shows the dataset instead, columns and all. */
    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        return dataset == null ? 0 : dataset.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return dataset == null ? 0 : dataset.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return dataset.getColumnNames().get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return dataset.getColumnTypes().get(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return dataset.getValueAt(row, column);
    }
}
