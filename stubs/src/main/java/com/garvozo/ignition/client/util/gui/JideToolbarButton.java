// Stand-in for the host platform's tool bar buttons: flat icon buttons with the action's name as tool tip.
package com.garvozo.ignition.client.util.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class JideToolbarButton {
    private JideToolbarButton() {
    }

    /** A vertical tool bar with one button per action. */
    public static JComponent newVerticalToolbar(Action[] actions) {
        JToolBar bar = new DefaultToolBar(JToolBar.VERTICAL);
        for (Action action : actions) {
            JButton button = bar.add(action);
            if (button.getIcon() != null) {
                button.setToolTipText((String) action.getValue(Action.NAME));
                button.setHideActionText(true);
            }
        }
        return bar;
    }
}
