// Stand-in for JIDE's categorized table (commercial, not in jide-oss): a table with one renderer for all cells that draws the model's cell spans.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class CategorizedTable extends JTable {
    private TableCellRenderer defaultCellRenderer = new DefaultTableCellRenderer();

    public CategorizedTable() {
        setFillsViewportHeight(true);
    }

    public TableCellRenderer getDefaultCellRenderer() {
        return defaultCellRenderer;
    }

    /** The renderer of every cell. */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        defaultCellRenderer = renderer;
        repaint();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return defaultCellRenderer;
    }

    private CellSpan span(int row, int column) {
        if (getModel() instanceof SpanModel m && m.isCellSpanOn() && row >= 0 && column >= 0) {
            return m.getCellSpanAt(row, convertColumnIndexToModel(column));
        }
        return null;
    }

    /** The cells of a span share the span's bounds (each paints the span's first cell). */
    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        CellSpan s = span(row, column);
        if (s == null) {
            return super.getCellRect(row, column, includeSpacing);
        }
        int first = convertColumnIndexToView(s.getColumn());
        Rectangle r = super.getCellRect(s.getRow(), first, includeSpacing);
        return r.union(super.getCellRect(s.getRow() + s.getRowSpan() - 1, first + s.getColumnSpan() - 1, includeSpacing));
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        CellSpan s = span(row, column);
        return s == null ? super.prepareRenderer(renderer, row, column)
            : super.prepareRenderer(renderer, s.getRow(), convertColumnIndexToView(s.getColumn()));
    }
}
