// Stand-in for the host platform's edit actions of a table: copy selected cells as tab-separated text, paste into and clear editable cells.
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JTable;

/** While a cell is being edited, the actions act on the cell editor's text field instead (when it has one). */
public class JTableEditActionHandler extends AbstractEditActionHandler {
    private final JTable table;

    public JTableEditActionHandler(JTable table) {
        this.table = table;
        table.getSelectionModel().addListSelectionListener(e -> fireChangeEvent());
        table.getColumnModel().getSelectionModel().addListSelectionListener(e -> fireChangeEvent());
    }

    private JTextComponentEditActionHandler editorHandler() {
        if (table.isEditing() && table.getEditorComponent() instanceof javax.swing.text.JTextComponent t) {
            return new JTextComponentEditActionHandler(t);
        }
        return null;
    }

    @Override
    public boolean canDelete() {
        JTextComponentEditActionHandler h = editorHandler();
        if (h != null) {
            return h.canDelete();
        }
        for (int r : table.getSelectedRows()) {
            for (int c : table.getSelectedColumns()) {
                if (table.isCellEditable(r, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean canCopy() {
        JTextComponentEditActionHandler h = editorHandler();
        return h != null ? h.canCopy() : table.getSelectedRowCount() > 0;
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        JTextComponentEditActionHandler h = editorHandler();
        if (h != null) {
            return h.canPaste(clipboard);
        }
        return clipboard != null && clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
            && table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0;
    }

    /** Clears the selected editable cells (sets them to null). */
    @Override
    public void doDelete() {
        JTextComponentEditActionHandler h = editorHandler();
        if (h != null) {
            h.doDelete();
            return;
        }
        for (int r : table.getSelectedRows()) {
            for (int c : table.getSelectedColumns()) {
                if (table.isCellEditable(r, c)) {
                    table.setValueAt(null, r, c);
                }
            }
        }
    }

    @Override
    public Transferable doCopy() {
        JTextComponentEditActionHandler h = editorHandler();
        if (h != null) {
            return h.doCopy();
        }
        StringBuilder sb = new StringBuilder();
        int[] cols = table.getSelectedColumns().length > 0 ? table.getSelectedColumns() : allColumns();
        for (int r : table.getSelectedRows()) {
            for (int i = 0; i < cols.length; i++) {
                Object v = table.getValueAt(r, cols[i]);
                sb.append(i > 0 ? "\t" : "").append(v == null ? "" : v);
            }
            sb.append('\n');
        }
        return sb.length() == 0 ? null : new StringSelection(sb.toString());
    }

    private int[] allColumns() {
        int[] all = new int[table.getColumnCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    /** Pastes tab-separated rows into the editable cells from the selected cell on. */
    @Override
    public void doPaste(Transferable clipboardContents) {
        JTextComponentEditActionHandler h = editorHandler();
        if (h != null) {
            h.doPaste(clipboardContents);
            return;
        }
        try {
            String text = (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
            String[] rows = text.split("\r?\n");
            for (int i = 0; i < rows.length && table.getSelectedRow() + i < table.getRowCount(); i++) {
                String[] cells = rows[i].split("\t", -1);
                for (int j = 0; j < cells.length && table.getSelectedColumn() + j < table.getColumnCount(); j++) {
                    int r = table.getSelectedRow() + i;
                    int c = table.getSelectedColumn() + j;
                    if (table.isCellEditable(r, c)) {
                        table.setValueAt(cells[j], r, c);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to paste into the table", e);
        }
    }
}
