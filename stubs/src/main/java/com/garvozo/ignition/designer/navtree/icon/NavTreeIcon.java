// Stand-in for the host platform's project tree icons: a 16x16 icon from /images/<path>.
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.designer.gui.IconUtil;

import javax.swing.Icon;

public class NavTreeIcon {
    private NavTreeIcon() {
    }

    /** The image at /images/<path> (e.g. "nav/sfc.png") at 16x16; blank when the classpath has none. */
    public static Icon createIcon(String path) {
        return IconUtil.getRootIconScaled(path, 16);
    }
}
