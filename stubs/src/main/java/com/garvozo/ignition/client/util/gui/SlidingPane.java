// Stand-in for the host platform's sliding pane: panes added in order, one shown at a time; "selectedPane" is a bound property.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class SlidingPane extends JPanel {
    private int selectedPane = 0;

    public SlidingPane() {
        setLayout(new LayoutManager() {
            @Override
            public void addLayoutComponent(String name, Component comp) {
            }

            @Override
            public void removeLayoutComponent(Component comp) {
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                return size(parent, false);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent) {
                return size(parent, true);
            }

            /** The largest pane, so that the pane does not change size as it slides. */
            private Dimension size(Container parent, boolean minimum) {
                Dimension d = new Dimension();
                for (Component c : parent.getComponents()) {
                    Dimension cd = minimum ? c.getMinimumSize() : c.getPreferredSize();
                    d.width = Math.max(d.width, cd.width);
                    d.height = Math.max(d.height, cd.height);
                }
                Insets in = parent.getInsets();
                d.width += in.left + in.right;
                d.height += in.top + in.bottom;
                return d;
            }

            @Override
            public void layoutContainer(Container parent) {
                Insets in = parent.getInsets();
                for (Component c : parent.getComponents()) {
                    c.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right,
                        parent.getHeight() - in.top - in.bottom);
                }
            }
        });
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        showSelected();
    }

    public int getSelectedPane() {
        return selectedPane;
    }

    /** Shows the pane of that index (in the order added). */
    public void setSelectedPane(int index) {
        int old = selectedPane;
        selectedPane = index;
        showSelected();
        revalidate();
        repaint();
        firePropertyChange("selectedPane", old, index);
    }

    private void showSelected() {
        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setVisible(i == selectedPane);
        }
    }
}
