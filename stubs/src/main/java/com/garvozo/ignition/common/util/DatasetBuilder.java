// Stand-in for the host platform's dataset builder.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DatasetBuilder {
    private List<String> names = new ArrayList<>();
    private List<Class<?>> types = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public static DatasetBuilder newBuilder() {
        return new DatasetBuilder();
    }

    public DatasetBuilder colNames(String... names) {
        this.names = Arrays.asList(names);
        return this;
    }

    public DatasetBuilder colNames(List<String> names) {
        this.names = new ArrayList<>(names);
        return this;
    }

    public DatasetBuilder colTypes(Class<?>... types) {
        this.types = Arrays.asList(types);
        return this;
    }

    public DatasetBuilder colTypes(List<Class<?>> types) {
        this.types = new ArrayList<>(types);
        return this;
    }

    public DatasetBuilder addRow(Object... values) {
        if (values.length != names.size()) {
            throw new IllegalArgumentException(
                String.format("Row has %d values, dataset has %d columns.", values.length, names.size()));
        }
        rows.add(values.clone());
        return this;
    }

    public Dataset build() {
        List<String> n = Collections.unmodifiableList(new ArrayList<>(names));
        List<Class<?>> t = new ArrayList<>(types);
        while (t.size() < n.size()) {
            t.add(Object.class);
        }
        List<Object[]> r = new ArrayList<>(rows);
        return new Dataset() {
            @Override
            public List<String> getColumnNames() {
                return n;
            }

            @Override
            public List<Class<?>> getColumnTypes() {
                return Collections.unmodifiableList(t);
            }

            @Override
            public int getColumnCount() {
                return n.size();
            }

            @Override
            public int getRowCount() {
                return r.size();
            }

            @Override
            public Object getValueAt(int row, int col) {
                return r.get(row)[col];
            }

            @Override
            public String toString() {
                return String.format("Dataset [%dR x %dC]", r.size(), n.size());
            }
        };
    }
}
