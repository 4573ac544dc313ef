// Stand-in for the host platform's item listener that enables components while a check box (or toggle) is selected.
package com.garvozo.ignition.designer.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class EnablerItemListener implements ItemListener {
    private final AbstractButton source;
    private final boolean invert;
    private final JComponent[] targets;

    private EnablerItemListener(AbstractButton source, boolean invert, JComponent[] targets) {
        this.source = source;
        this.invert = invert;
        this.targets = targets.clone();
    }

    /** The targets are enabled while the source is selected (while it is not, when invert); applied at once. */
    public static EnablerItemListener install(AbstractButton source, boolean invert, JComponent... targets) {
        EnablerItemListener l = new EnablerItemListener(source, invert, targets);
        source.addItemListener(l);
        l.apply();
        return l;
    }

    private void apply() {
        boolean enabled = source.isSelected() != invert;
        for (JComponent c : targets) {
            c.setEnabled(enabled);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        apply();
    }
}
