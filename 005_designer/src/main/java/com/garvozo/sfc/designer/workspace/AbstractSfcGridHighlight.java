/*
 * Base class for designer highlights drawn over one cell of the SFC grid. The cell's bounds are
 * the grid location multiplied by the display panel's current cell resolution, and they are cached
 * until the resolution changes. paint sets up a transform so that subclasses draw in a fixed
 * 160x100 cell space.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.sfc.client.SfcDisplayPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class AbstractSfcGridHighlight implements IHighlight {

    protected Point location;
    protected SfcDisplayPanel displayPanel;
    private java.awt.Rectangle rect;

    public AbstractSfcGridHighlight(SfcDisplayPanel panel, Point location) {
        this.displayPanel = panel;
        this.location = location;
    }

    /**
     * The bounds are recomputed only when the cached width or height differs from the panel
     * resolution. For example, location (2,1) at resolution 80x50 gives x 160, y 50, width 80 and
     * height 50.
     */
    protected Rectangle location() {

        Dimension resolution = displayPanel.getResolution();
        if (rect == null ||
                rect.width != resolution.width ||
                rect.height != resolution.height) {

            Rectangle r = new Rectangle();
            r.x = location.x * resolution.width;
            r.y = location.y * resolution.height;
            r.width = resolution.width;
            r.height = resolution.height;
            rect = r;
        }
        return rect;
    }

    public Rectangle2D getRectangle() {
        return location();
    }

    public void paint(DesignPanel panel, Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle r = location();

        AffineTransform origTx = g.getTransform();

        // scale from the 160x100 grid cell coordinate space to the current resolution
        double scaleX = r.width / 160.0;
        double scaleY = r.height / 100.0;
        // Scaling before translating puts the translation in cell-space units. With 80x50 cells
        // the scale is 0.5, so translating by (320,100) lands on (160,50), the cell's pixel
        // origin, and subclasses paint in a 160x100 box at 0,0.
        g.scale(scaleX, scaleY);

        g.translate(location.x * 160, location.y * 100);
        paint(g);

        // Restoring the saved transform keeps this scaling out of any later painting on the same
        // Graphics.
        g.setTransform(origTx);
    }

    protected abstract void paint(Graphics2D g);

    public boolean isZoomed() {
        return false;
    }

    public Optional<String> getTooltip() {
        return Optional.absent();
    }
}
