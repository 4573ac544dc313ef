// Stand-in for JIDE's span model (commercial, not in jide-oss): a table model that merges cells into spans.
package com.jidesoft.grid;

public interface SpanModel {
    /** The span the cell belongs to, or null for a cell of its own. */
    CellSpan getCellSpanAt(int row, int column);

    boolean isCellSpanOn();
}
