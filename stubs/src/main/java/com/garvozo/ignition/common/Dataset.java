// Stand-in for the host platform's read-only table of typed columns.
package com.garvozo.ignition.common;

import java.util.List;

public interface Dataset {
    List<String> getColumnNames();

    List<Class<?>> getColumnTypes();

    int getColumnCount();

    int getRowCount();

    Object getValueAt(int row, int col);

    /** The index of the named column, or -1. */
    default int getColumnIndex(String name) {
        return getColumnNames().indexOf(name);
    }

    default Object getValueAt(int row, String columnName) {
        return getValueAt(row, getColumnIndex(columnName));
    }
}
