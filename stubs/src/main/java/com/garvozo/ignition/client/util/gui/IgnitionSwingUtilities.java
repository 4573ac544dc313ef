// Stand-in for the host platform's Swing helpers: the members the module calls.
package com.garvozo.ignition.client.util.gui;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class IgnitionSwingUtilities {
    private IgnitionSwingUtilities() {
    }

    /** The borders nested from the outside in: the first is outermost. */
    public static Border compoundBorder(Border[] borders) {
        Border result = borders[0];
        for (int i = 1; i < borders.length; i++) {
            result = new CompoundBorder(result, borders[i]);
        }
        return result;
    }

    public static Border compoundBorder(Border outside, Border inside) {
        return compoundBorder(new Border[]{outside, inside});
    }
}
