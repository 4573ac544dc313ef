// Stand-in for the host platform's look-and-feel renderer of combo box lists: a list cell label with a little padding.
package com.garvozo.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

public class ComboListCellRenderer extends DefaultListCellRenderer {
    private static final Border PADDING = BorderFactory.createEmptyBorder(1, 3, 1, 3);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(BorderFactory.createCompoundBorder(getBorder(), PADDING));
        return this;
    }
}
