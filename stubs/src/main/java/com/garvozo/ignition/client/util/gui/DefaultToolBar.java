// Stand-in for the host platform's tool bar: fixed (not floatable), buttons drawn flat until the mouse is over them.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JToolBar;

public class DefaultToolBar extends JToolBar {
    public DefaultToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
        setRollover(true);
    }
}
