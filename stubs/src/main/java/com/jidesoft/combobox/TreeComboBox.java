// Stand-in for JIDE's tree combo box (commercial, not in jide-oss): a combo box whose popup is a tree; the selected item is a TreePath (or typed text).
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeComboBox extends JComboBox<Object> {
    private TreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());

    public TreeComboBox() {
        super(new SelectionModel());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, convertElementToString(value), index, isSelected,
                    cellHasFocus);
            }
        });
        // the editor shows a path by its last node; unchanged text still answers the path
        setEditor(new BasicComboBoxEditor() {
            private Object item;

            @Override
            public void setItem(Object anObject) {
                item = anObject;
                editor.setText(anObject == null ? "" : convertElementToString(anObject));
            }

            @Override
            public Object getItem() {
                return item != null && editor.getText().equals(convertElementToString(item)) ? item : editor.getText();
            }
        });
    }

    @Override
    public void updateUI() {
        // the popup is the tree chooser panel, whatever the look and feel
        setUI(new BasicComboBoxUI() {
            @Override
            protected ComboPopup createPopup() {
                return new BasicComboPopup(comboBox) {
                    @Override
                    public void show() {
                        comboBox.firePopupMenuWillBecomeVisible();
                        TreeChooserPanel panel = createTreeChooserPanel(treeModel);
                        panel.setComboBox(TreeComboBox.this);
                        panel.setPreferredSize(new Dimension(Math.max(250, comboBox.getWidth()), 220));
                        removeAll();
                        setLayout(new BorderLayout());
                        add(panel, BorderLayout.CENTER);
                        pack();
                        show(comboBox, 0, comboBox.getHeight());
                    }
                };
            }
        });
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    /** The panel shown as the popup, a new one each time. */
    protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        return new TreeChooserPanel(model);
    }

    /** The text of an item: a path by its last node. */
    protected String convertElementToString(Object value) {
        if (value instanceof TreePath path) {
            return String.valueOf(path.getLastPathComponent());
        }
        return value == null ? "" : value.toString();
    }

    /** Any item (a path, or typed text) may be selected; a change tells the action listeners. */
    @Override
    public void setSelectedItem(Object item) {
        getModel().setSelectedItem(item);
    }

    /** The list holds only the selected item: the choice is made in the tree. */
    private static class SelectionModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
        private Object selected;

        @Override
        public void setSelectedItem(Object item) {
            if (!Objects.equals(selected, item)) {
                selected = item;
                fireContentsChanged(this, -1, -1);
            }
        }

        @Override
        public Object getSelectedItem() {
            return selected;
        }

        @Override
        public int getSize() {
            return selected == null ? 0 : 1;
        }

        @Override
        public Object getElementAt(int index) {
            return selected;
        }
    }
}
