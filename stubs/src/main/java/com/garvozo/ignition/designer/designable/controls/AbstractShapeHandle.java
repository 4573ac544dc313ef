// Stand-in for the host platform's selection handle drawn as a shape at a computed location.
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.ShapePaint;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** The shape is drawn around (0, 0) and moved to the location the subclass computes (designable coordinates). */
public abstract class AbstractShapeHandle {
    private static final double HIT_MARGIN = 3;

    private final Point2D.Double location = new Point2D.Double();
    private Shape shape;

    protected abstract void position(Point2D.Double location);

    protected abstract Shape newDrawShape();

    public abstract void paintHandle(Graphics2D g, boolean mouseOver, boolean drag);

    /** dX, dY: distance dragged from the press, in designable pixels. */
    public abstract void onDragStart(double dX, double dY, int inputMask);

    public abstract void onDrag(double dX, double dY, int inputMask);

    public abstract void onDragEnd(double dX, double dY, int inputMask);

    public Shape getShape() {
        if (shape == null) {
            shape = newDrawShape();
        }
        return shape;
    }

    public Point2D getLocation() {
        position(location);
        return location;
    }

    public boolean contains(Point2D p) {
        Point2D at = getLocation();
        Rectangle2D b = getShape().getBounds2D();
        b.setRect(b.getX() - HIT_MARGIN, b.getY() - HIT_MARGIN, b.getWidth() + 2 * HIT_MARGIN, b.getHeight() + 2 * HIT_MARGIN);
        return b.contains(p.getX() - at.getX(), p.getY() - at.getY());
    }

    /** Paints the shape at the handle's location; the stand-in's panels do not zoom, so no scale is applied. */
    protected void paintHandle(DesignPanel panel, Graphics2D g, ShapePaint paint) {
        Point2D at = getLocation();
        AffineTransform tx = g.getTransform();
        g.translate(at.getX(), at.getY());
        paint.paint(g, getShape());
        g.setTransform(tx);
    }
}
