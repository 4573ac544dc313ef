/*
 * Turns a two-column name and value dataset describing a chart's scope into a categorized table
 * for display. The row named "activeSteps" holds JSON that maps each active step to its
 * properties. setDataset pulls that row out and builds one block per step, each headed by a title
 * row, after a "Chart Scope" block that holds the remaining rows. Header rows are recorded so they
 * span every column. The recorded row ranges let callers tell chart scope rows from step rows and
 * find the step id for a row, and both collections are rebuilt on every setDataset call.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.client.util.gui.table.DatasetTableModel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.cache.CacheAggregateDataset;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.jidesoft.grid.CategorizedTableModel;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartScopeTableModel extends DatasetTableModel implements CategorizedTableModel, SpanModel {
    public static final String CHART_SCOPE_CATEGORY = "Chart Scope";

    /**
     * Keys are the header rows that span the full width; the values are always null, because only
     * membership matters.
     */
    private Map<Integer, Object> categoryRows = Maps.newHashMap();
    /**
     * Once a non-empty dataset is set, index 0 is always the chart scope range and later entries
     * are the active step ranges in order.
     */
    private List<CategoryRange> categories = Lists.newArrayList();

    public ChartScopeTableModel(Dataset dataset) {
        setDataset(dataset);
    }

    public void setDataset(Dataset d) {
        // Clearing first means a null or empty dataset leaves no categories, so the row queries
        // below report false or null.
        categoryRows.clear();
        categories.clear();

        // rebuild the chart scope tables, since we do some processing and insert category names
        Dataset out = d;

        if (d != null && d.getRowCount() > 0) {
            // Returns -1 when no row is named "activeSteps", and both helpers below accept that
            // value.
            int pos = findActiveSteps(d);

            Dataset chartScope = rebuildChartScope(d, pos);

            // the chart scope should always be at row 0 in the final aggregate dataset, entirely contained by the
            // chart scope category, which should be at row 0.
            categories.add(new CategoryRange(0, chartScope.getRowCount(), null));

            // Must run after rebuildChartScope, because the step ranges are appended after the
            // chart scope range at index 0.
            List<Dataset> activeSteps = buildActiveSteps(d, pos);

            if (!activeSteps.isEmpty()) {
                activeSteps.add(0, chartScope);
                out = new CacheAggregateDataset(activeSteps);
            }
            else {
                out = chartScope;
            }
        }

        super.setDataset(out);
    }

    private int findActiveSteps(Dataset d) {
        // find the activeSteps JSON row
        for (int row = 0; row < d.getRowCount(); row++) {
            if ("activeSteps".equals(d.getValueAt(row, 0))) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Each step block is a title row plus one row per JSON key, so its size is the key count plus
     * one. Blocks start at d.getRowCount() because, when steps exist, the chart scope block has
     * exactly that many rows: one header added and the activeSteps row removed. With 3 input rows
     * and one step of 2 keys, the step block spans rows 3 to 6.
     */
    private List<Dataset> buildActiveSteps(Dataset d, int stepPos) {
        List<Dataset> steps = Lists.newArrayList();
        int categoryStart = d.getRowCount();
        if (stepPos != -1) {
            try {
                // A JSON error at any point in the loop is swallowed, and the steps built before
                // it are kept.
                JSONObject json = new JSONObject(String.valueOf(d.getValueAt(stepPos, 1)));
                if (json.length() > 0) {
                    final String nameProp = ChartStepProperties.Name.getName();
                    final String idProp = "id";
                    for (Iterator stepIter = json.keys(); stepIter.hasNext(); ) {
                        JSONObject stepObj = json.getJSONObject((String)stepIter.next());

                        DatasetBuilder stepDataset =
                                DatasetBuilder.newBuilder()
                                        .colNames(d.getColumnNames().toArray(new String[d.getColumnNames().size()]))
                                        .colTypes(d.getColumnTypes().toArray(new Class[d.getColumnTypes().size()]));

                        String name = stepObj.has(nameProp) ? stepObj.getString(nameProp) : "";
                        // Rows are built from two values, so the dataset is expected to have two
                        // columns, key and then value.
                        stepDataset.addRow(new Object[] { String.format("Active Step \"%s\"", name), "" });

                        // add the values for each key
                        for (Iterator stepKey = stepObj.keys(); stepKey.hasNext(); ) {
                            String key = String.valueOf(stepKey.next());
                            stepDataset.addRow(new Object[]{
                                    key,
                                    String.valueOf(stepObj.get(key))
                            });
                        }

                        steps.add(stepDataset.build());

                        categoryRows.put(categoryStart, null);

                        // A step without an "id" key gets a null step id, which getStepId then
                        // returns for that step's rows.
                        String id = stepObj.has(idProp) ? stepObj.getString(idProp) : null;
                        int size = stepObj.length() + 1;
                        categories.add(new CategoryRange(categoryStart, categoryStart + size, id));

                        categoryStart += size;
                    }
                }
            }
            catch (JSONException e) {
                // ignored
            }
        }
        return steps;
    }

    private Dataset rebuildChartScope(Dataset d, int stepPos) {
        DatasetBuilder scope =
                DatasetBuilder.newBuilder()
                        .colNames(d.getColumnNames().toArray(new String[d.getColumnNames().size()]))
                        .colTypes(d.getColumnTypes().toArray(new Class[d.getColumnTypes().size()]));

        // The header is row 0 and is marked as a category row so that it spans all columns.
        scope.addRow(new Object[] { CHART_SCOPE_CATEGORY, "" });
        categoryRows.put(0, null);

        // The activeSteps row is dropped only when its JSON parses and is non-empty. When it is
        // missing, empty or unparseable, it is kept as an ordinary row, which matches the cases
        // where buildActiveSteps adds no blocks.
        boolean emptySteps = true;

        try {
            emptySteps = stepPos > -1 && new JSONObject(String.valueOf(d.getValueAt(stepPos, 1))).length() == 0;
        }
        catch (JSONException e) {
            // ignored
        }

        for (int row = 0; row < d.getRowCount(); row++) {
            if (row != stepPos || emptySteps) {
                scope.addRow(new Object[] {
                        d.getValueAt(row, 0),
                        d.getValueAt(row, 1)
                });
            }
        }
        return scope.build();
    }

    public boolean isCategoryRow(int row) {
        return categoryRows.containsKey(row);
    }

    public boolean isChartScopeRow(int row) {
        // Row 0, the chart scope header, also counts as a chart scope row, since the range starts
        // at 0.
        if (categories.isEmpty() || row < 0)
            return false;

        CategoryRange range = categories.get(0);

        return row < range.endRow;
    }

    public boolean isStepScopeRow(int row) {
        // Returns false when no step block exists, even for rows past the chart scope.
        return categories.size() > 1 && row >= categories.get(0).endRow;
    }

    public String getStepId(int row) {
        if (row >= 0 && !categories.isEmpty() && row >= categories.get(0).endRow) {
            // Index 0 is skipped because the chart scope range has no step id.
            for (CategoryRange range : categories.subList(1, categories.size())) {
                if (range.contains(row)) {
                    return range.stepId;
                }
            }
        }
        return null;
    }

    @Override
    public CellSpan getCellSpanAt(int row, int col) {
        if (categoryRows.containsKey(row)) {
            // A header row spans one row and every column, starting at column 0.
            return new CellSpan(row, 0, 1, getColumnCount());
        }
        else {
            return null;
        }
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    private class CategoryRange {
        int startRow;
        int endRow;
        String stepId;

        CategoryRange(int startRow, int endRow, String stepId) {
            this.startRow = startRow;
            this.endRow = endRow;
            this.stepId = stepId;
        }

        public boolean contains(int row) {
            return row < endRow && row >= startRow;
        }
    }
}
