// Stand-in for the host platform's helpers that do a Swing change later on the event thread.
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;

import javax.swing.JList;

public class Later {
    private Later() {
    }

    /** Selects the row of the list later, if the list still has it. */
    public static void select(JList<?> list, int index) {
        EventQueue.invokeLater(() -> {
            if (index >= 0 && index < list.getModel().getSize()) {
                list.setSelectedIndex(index);
            }
        });
    }
}
