// Stand-in for the host platform's drawing helpers: the strokes the module draws with.
package com.garvozo.ignition.client.util.gui;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class DrawingUtilities {
    public static final Stroke THIN_LINE = new BasicStroke(1f);

    private DrawingUtilities() {
    }
}
