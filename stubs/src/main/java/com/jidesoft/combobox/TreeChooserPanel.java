// Stand-in for JIDE's tree chooser panel (commercial, not in jide-oss): the popup of a tree combo box, a tree to pick a path from.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeChooserPanel extends JPanel {
    private final JTree tree;
    private Object selectedObject;
    private TreeComboBox comboBox;

    public TreeChooserPanel(TreeModel model) {
        super(new BorderLayout());
        tree = new JTree(model);
        setupTree(tree);
        // a click on a path that may be picked picks it and closes the popup
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && isValidSelection(path)) {
                    setSelectedObject(path, true);
                }
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /** Sets the tree up before it is shown (called by the constructor). */
    protected void setupTree(JTree tree) {
        tree.setRootVisible(true);
    }

    /** Whether the path may be picked. */
    protected boolean isValidSelection(TreePath path) {
        return path != null;
    }

    public Object getSelectedObject() {
        return selectedObject;
    }

    /** Marks the object picked; when firing, the combo box takes it as its selected item and closes the popup. */
    public void setSelectedObject(Object selected, boolean fireEvent) {
        selectedObject = selected;
        if (fireEvent && comboBox != null) {
            comboBox.setSelectedItem(selected);
            comboBox.hidePopup();
        }
    }

    void setComboBox(TreeComboBox comboBox) {
        this.comboBox = comboBox;
        Object item = comboBox.getSelectedItem();
        if (item instanceof TreePath path) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }
}
