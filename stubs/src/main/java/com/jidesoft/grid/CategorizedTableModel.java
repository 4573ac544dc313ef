// Stand-in for JIDE's categorized table model (commercial, not in jide-oss): a table model whose rows fall into categories, each headed by a category row.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface CategorizedTableModel extends TableModel {
    boolean isCategoryRow(int row);
}
