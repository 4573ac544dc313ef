// Stand-in for the host platform's item listener that enables the components while its button is selected.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SelectEnabledBindItemListener implements ItemListener {
    private final Component[] components;

    public SelectEnabledBindItemListener(Component[] components) {
        this.components = components.clone();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        for (Component c : components) {
            c.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        }
    }
}
