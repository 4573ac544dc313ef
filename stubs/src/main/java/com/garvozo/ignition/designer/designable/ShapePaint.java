// Stand-in for the host platform's shape paint: how a selection handle's shape is filled and outlined.
package com.garvozo.ignition.designer.designable;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

public class ShapePaint {
    private final Paint fill;
    private final Paint outline;

    /** Either may be null: nothing is filled, or nothing is outlined. */
    public ShapePaint(Paint fill, Paint outline) {
        this.fill = fill;
        this.outline = outline;
    }

    public void paint(Graphics2D g, Shape shape) {
        Paint old = g.getPaint();
        if (fill != null) {
            g.setPaint(fill);
            g.fill(shape);
        }
        if (outline != null) {
            g.setPaint(outline);
            g.draw(shape);
        }
        g.setPaint(old);
    }
}
