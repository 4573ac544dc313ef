// Stand-in for the host platform's CRUD table: a table of items with add, edit and delete buttons; subclasses give the columns and do the work.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractCRUDTable<T> extends JPanel {
    protected final JTable table = new JTable();
    protected CRUDModel model;
    /** Whether delete asks first. */
    protected boolean requireConfirmOnDelete = true;
    private final boolean refreshable;

    /** With a refresh button (that reloads the items) or without. */
    public AbstractCRUDTable(boolean refreshable) {
        super(new BorderLayout());
        this.refreshable = refreshable;
    }

    /** Builds the columns, the model and the buttons; loads the items now or (false) at the first update. */
    protected void initialize(boolean load) {
        List<Column> columns = new ArrayList<>();
        initColumns(columns);
        model = initModel(columns);
        table.setModel(model);
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getWidth() > 0) {
                table.getColumnModel().getColumn(i).setPreferredWidth(columns.get(i).getWidth());
            }
        }
        String noun = getNoun();
        Action add = action("Add " + noun, VectorIcons.get("add2"), this::onAdd);
        Action edit = action("Edit " + noun, getEditIcon(), () -> onEdit(selected()));
        Action delete = action("Delete " + noun, VectorIcons.get("delete2"), () -> {
            if (!requireConfirmOnDelete || ErrorUtil.showConfirm("Delete the selected " + noun + "?", "Confirm")) {
                onDelete(selected());
            }
        });
        JToolBar bar = new DefaultToolBar(JToolBar.VERTICAL);
        bar.add(add);
        if (canEdit()) {
            bar.add(edit);
        }
        bar.add(delete);
        if (refreshable) {
            bar.add(action("Refresh", VectorIcons.get("refresh"), this::update));
        }
        edit.setEnabled(false);
        delete.setEnabled(false);
        table.getSelectionModel().addListSelectionListener(e -> {
            edit.setEnabled(table.getSelectedRowCount() > 0);
            delete.setEnabled(table.getSelectedRowCount() > 0);
        });
        // a double click on a cell that is not edited in place edits the item
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && col >= 0 && canEdit() && !table.isCellEditable(row, col)) {
                    onEdit(selected());
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(bar, BorderLayout.EAST);
        if (load) {
            update();
        }
    }

    private static Action action(String name, Icon icon, Runnable run) {
        Action a = new AbstractAction(null, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, name);
        return a;
    }

    private List<T> selected() {
        List<T> list = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            list.add(model.items.get(table.convertRowIndexToModel(row)));
        }
        return list;
    }

    public JTable getTable() {
        return table;
    }

    /** Loads the items again (a failure is shown). */
    public void update() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        try {
            Collection<T> items = items();
            model.items.clear();
            if (items != null) {
                model.items.addAll(items);
            }
            model.fireTableDataChanged();
        } catch (Exception e) {
            ErrorUtil.showError(e);
        }
    }

    /** The name of one item, e.g. "Parameter". */
    protected abstract String getNoun();

    protected abstract void initColumns(List<Column> columns);

    protected CRUDModel initModel(List<Column> columns) {
        return new CRUDModel(this, columns);
    }

    protected abstract void onAdd();

    protected abstract void onEdit(List<T> toEdit);

    protected abstract void onDelete(List<T> toDelete);

    protected abstract Collection<T> items() throws Exception;

    /** Whether there is an edit button. */
    protected boolean canEdit() {
        return true;
    }

    protected Icon getEditIcon() {
        return VectorIcons.get("edit");
    }

    /** A column: its type, header (an i18n key), value of an item and, when editable, the edit of an item. */
    public abstract static class Column<R, V> {
        private final Class<V> type;
        private final String headerKey;

        public Column(Class<V> type, String headerKey) {
            this.type = type;
            this.headerKey = headerKey;
        }

        public Column(AbstractCRUDTable<R> table, Class<V> type, String headerKey) {
            this(type, headerKey);
        }

        public abstract V getValue(R item);

        public boolean isEditable() {
            return false;
        }

        public void onCellEdited(R item, V value) {
            throw new UnsupportedOperationException("Column " + headerKey + " is not editable");
        }

        /** The preferred width in pixels, or 0 for the table's choice. */
        public int getWidth() {
            return 0;
        }
    }

    /** The table model over the items, one row each. */
    public class CRUDModel extends AbstractTableModel {
        protected final List<T> items = new ArrayList<>();
        private final List<Column> columns;

        public CRUDModel(AbstractCRUDTable<T> table, List<Column> columns) {
            this.columns = List.copyOf(columns);
        }

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(int column) {
            return BundleUtil.i18n(columns.get(column).headerKey);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return columns.get(column).type;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return columns.get(column).isEditable();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getValueAt(int row, int column) {
            return columns.get(column).getValue(items.get(row));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void setValueAt(Object value, int row, int column) {
            columns.get(column).onCellEdited(items.get(row), value);
            fireTableCellUpdated(row, column);
        }
    }
}
