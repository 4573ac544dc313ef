/*
 * Base Swing component for one chart element, drawn in a fixed logical space of CELL_WIDTH by
 * CELL_HEIGHT units per grid cell. paintComponent turns on antialiasing, scales a copy of the
 * graphics from those units to the component's actual pixel size, and hands that copy to the
 * subclass draw method. The element and model are set once in the constructor. repaintListener
 * gives subclasses a ready-made listener that only repaints.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public abstract class AbstractChartElementComponent extends JComponent implements ChartElementComponent {
    public static final int CELL_WIDTH = 160;
    public static final int CELL_HEIGHT = 100;

    public static final Color VISITED = new Color(237, 237, 237);
    /**
     * Translucent paints whose alpha is rounded from a fraction: 145 of 255 for STOPPING and 134
     * for RUNNING.
     */
    public static final Color STOPPING = new Color(255, 255, 0, Math.round(0.57f * 255));
    public static final Color RUNNING = new Color(0, 255, 0, Math.round(0.525f * 255));

    public static final Stroke THICK_STROKE = new BasicStroke(5f);
    /**
     * Four 5-unit dashed strokes with 6 units on and 6 off, whose phase falls 9, 6, 3, 0. Stepping
     * through the entries by index therefore shifts the pattern by 3 units each time.
     */
    public static final Stroke[] THICK_DASH = new Stroke[]{
            new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                    new float[]{6, 6}, 9),
            new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                    new float[]{6, 6}, 6),
            new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                    new float[]{6, 6}, 3),
            new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
                    new float[]{6, 6}, 0)
    };
    
    public static final Stroke LINK_STROKE = new BasicStroke(4);

    public static final Stroke THIN_STROKE = new BasicStroke(1);


    protected ChartUIModel model;
    protected ChartUIElement element;
    protected Dimension minSize = new Dimension(1,1);


    protected AbstractChartElementComponent(ChartUIModel model, ChartUIElement element) {
        this.model = model;
        this.element = element;
    }

    /**
     * This field is set before any subclass constructor body runs, so subclass constructors can
     * already register it, as AnchorComponent does.
     */
    protected PropertyChangeListener repaintListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            repaint();
        }
    };



    @Override
    public JComponent getPopupDisplayPanel() {
        return null;
    }


    @Override
    public boolean isPopupDisplayPanelUsed() {
        return false;
    }

    @Override
    public Point getPopupAnchorPoint() {
        // Right edge at the vertical middle; a 160 by 100 component gives (160, 50).
        return new Point(getWidth(), getHeight()/2);
    }

    @Override
    public Dimension getMinSize() {
        return minSize;
    }

    @Override
    public SfcDisplayPanel getParent() {
        // Assumes the component sits inside an SfcDisplayPanel; any other parent makes this cast
        // throw ClassCastException.
        return (SfcDisplayPanel) super.getParent();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Dimension dim = getElement().getSize();
        Graphics2D childGraphics = (Graphics2D) g.create();
        try {
            // Example: an element 1 cell wide and 2 cells high shown at 80 by 100 pixels gives
            // scaleX = 80/160 = 0.5 and scaleY = 100/200 = 0.5.
            double scaleX = (double) getWidth() / (dim.width * CELL_WIDTH);
            double scaleY = (double) getHeight() / (dim.height * CELL_HEIGHT);
            childGraphics.scale(scaleX, scaleY);
            draw(childGraphics);
        }
        finally {
            // Drawing on a copy and disposing it keeps the scale from leaking into the caller's
            // graphics.
            childGraphics.dispose();
        }
    }

    protected abstract void draw(Graphics2D g);

    @Override
    public ChartUIElement getElement() {
        return element;
    }

    @Override
    public ChartUIModel getModel() {
        return model;
    }

    @Override
    public boolean isResizable() {
        return false;
    }
}
