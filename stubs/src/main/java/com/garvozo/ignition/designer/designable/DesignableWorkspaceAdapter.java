// Stand-in for the host platform's designable workspace adapter: a listener that ignores every event it does not override.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.util.List;

import javax.swing.JComponent;

public class DesignableWorkspaceAdapter implements DesignableWorkspaceListener {
    @Override
    public void containerSelected(DesignableContainer container) {
    }

    @Override
    public void containerClosed(DesignableContainer container) {
    }

    @Override
    public void itemSelectionChanged(List<JComponent> newSelection) {
    }
}
