// Stand-in for the host platform's check box whose text says its state: "true" or "false".
package com.garvozo.ignition.client.util.gui;

import javax.swing.JCheckBox;

public class SelfDescribingCheckBox extends JCheckBox {
    public SelfDescribingCheckBox(boolean selected) {
        super(String.valueOf(selected), selected);
        addItemListener(e -> setText(String.valueOf(isSelected())));
    }
}
