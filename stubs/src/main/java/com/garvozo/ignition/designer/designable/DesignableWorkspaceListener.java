// Stand-in for the host platform's designable workspace listener: containers opened, selected, closed and item selection.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.util.List;

import javax.swing.JComponent;

public interface DesignableWorkspaceListener {
    /** The selected tab changed; null when no container is open any more. */
    void containerSelected(DesignableContainer container);

    void containerClosed(DesignableContainer container);

    /** The selected items of the selected container changed. */
    void itemSelectionChanged(List<JComponent> newSelection);
}
