// Stand-in for the host platform's scale controls: eight handles around the selection that resize it through the delegate.
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.ShapePaint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Movable items get handles on every corner and side; a selected root item (no parent) only on its
 * right, bottom and bottom-right, as its origin is fixed. Several items scale together within their
 * common bounds.
 */
public class ScaleControls implements ISelectionControl {
    private static final ShapePaint PAINT = new ShapePaint(Color.WHITE, Color.DARK_GRAY);
    private static final ShapePaint HOVER_PAINT = new ShapePaint(new Color(247, 144, 30), Color.DARK_GRAY);

    protected DesignPanel panel;
    protected DesignableContainer container;
    protected DesignableDelegate delegate;
    protected List<JComponent> selection = new ArrayList<>();
    protected final List<AbstractShapeHandle> handles = new ArrayList<>();

    private AbstractShapeHandle hover;
    private AbstractShapeHandle dragging;

    @Override
    public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate,
                           List<JComponent> selection) {
        this.panel = panel;
        this.container = container;
        this.delegate = delegate;
        this.selection = new ArrayList<>(selection);
        handles.clear();
        hover = null;
        dragging = null;
        initHandles();
    }

    @Override
    public void uninstall() {
        handles.clear();
        hover = null;
        dragging = null;
    }

    /** Adds the scale handles for the selection, when every selected item can be resized. */
    protected void initHandles() {
        if (selection.isEmpty()) {
            return;
        }
        boolean root = false;
        for (JComponent c : selection) {
            if (delegate.getParent(c) == null) {
                root = true;
            } else if (!delegate.isMovable(c) || delegate.isLocked(c)) {
                return;
            }
        }
        if (root && selection.size() > 1) {
            return;
        }
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                if ((x != 0 || y != 0) && (!root || (x >= 0 && y >= 0))) {
                    handles.add(new ScaleHandle(x, y));
                }
            }
        }
    }

    private Rectangle2D selectionBounds() {
        Rectangle2D union = null;
        for (JComponent c : selection) {
            Rectangle2D r = delegate.getBounds(c, (JComponent) container, null);
            if (union == null) {
                union = (Rectangle2D) r.clone();
            } else {
                union.add(r);
            }
        }
        return union == null ? new Rectangle2D.Double() : union;
    }

    @Override
    public void paint(Graphics2D g) {
        for (AbstractShapeHandle h : new ArrayList<>(handles)) {
            h.paintHandle(g, h == hover, h == dragging);
        }
    }

    @Override
    public boolean startDrag(Point2D p, int modifiers) {
        for (int i = handles.size() - 1; i >= 0; i--) {
            AbstractShapeHandle h = handles.get(i);
            if (h.contains(p)) {
                dragging = h;
                h.onDragStart(0, 0, modifiers);
                return true;
            }
        }
        return false;
    }

    @Override
    public void drag(double dX, double dY, int modifiers) {
        if (dragging != null) {
            dragging.onDrag(dX, dY, modifiers);
        }
    }

    @Override
    public void endDrag(double dX, double dY, int modifiers) {
        if (dragging != null) {
            AbstractShapeHandle h = dragging;
            dragging = null;
            h.onDragEnd(dX, dY, modifiers);
        }
    }

    @Override
    public boolean hover(Point2D p) {
        AbstractShapeHandle now = null;
        for (int i = handles.size() - 1; i >= 0 && now == null; i--) {
            if (handles.get(i).contains(p)) {
                now = handles.get(i);
            }
        }
        hover = now;
        return now != null;
    }

    /** xSide, ySide: -1 moves the left/top edge, 1 the right/bottom edge, 0 neither. */
    private class ScaleHandle extends AbstractShapeHandle {
        private final int xSide;
        private final int ySide;
        private Rectangle2D start;
        private final Map<JComponent, Rectangle2D> startInContainer = new LinkedHashMap<>();
        private final Map<JComponent, Rectangle2D> startInParent = new LinkedHashMap<>();

        ScaleHandle(int xSide, int ySide) {
            this.xSide = xSide;
            this.ySide = ySide;
        }

        @Override
        protected void position(Point2D.Double location) {
            Rectangle2D b = start != null ? current : selectionBounds();
            location.x = b.getCenterX() + xSide * b.getWidth() / 2;
            location.y = b.getCenterY() + ySide * b.getHeight() / 2;
        }

        private Rectangle2D current;

        @Override
        protected Shape newDrawShape() {
            return new Rectangle2D.Double(-3, -3, 6, 6);
        }

        @Override
        public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
            paintHandle(panel, g, mouseOver || drag ? HOVER_PAINT : PAINT);
        }

        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            start = selectionBounds();
            current = (Rectangle2D) start.clone();
            startInContainer.clear();
            startInParent.clear();
            for (JComponent c : selection) {
                startInContainer.put(c, delegate.getBounds(c, (JComponent) container, null));
                startInParent.put(c, delegate.getBounds(c, delegate.getParent(c), null));
            }
        }

        @Override
        public void onDrag(double dX, double dY, int inputMask) {
            if (start == null) {
                return;
            }
            double x1 = start.getMinX() + (xSide < 0 ? dX : 0);
            double y1 = start.getMinY() + (ySide < 0 ? dY : 0);
            double x2 = Math.max(x1 + 1, start.getMaxX() + (xSide > 0 ? dX : 0));
            double y2 = Math.max(y1 + 1, start.getMaxY() + (ySide > 0 ? dY : 0));
            current = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
            double sx = current.getWidth() / Math.max(1, start.getWidth());
            double sy = current.getHeight() / Math.max(1, start.getHeight());
            for (JComponent c : selection) {
                Rectangle2D inC = startInContainer.get(c);
                Rectangle2D inP = startInParent.get(c);
                double nx = current.getX() + (inC.getX() - start.getX()) * sx;
                double ny = current.getY() + (inC.getY() - start.getY()) * sy;
                // back to the parent's coordinates: the same offset as at the start
                delegate.scaleObject(c, new Rectangle2D.Double(nx + inP.getX() - inC.getX(), ny + inP.getY() - inC.getY(),
                    inC.getWidth() * sx, inC.getHeight() * sy));
            }
        }

        @Override
        public void onDragEnd(double dX, double dY, int inputMask) {
            if (start == null) {
                return;
            }
            onDrag(dX, dY, inputMask);
            start = null;
            List<JComponent> moved = new ArrayList<>();
            Map<JComponent, Rectangle2D> originals = new LinkedHashMap<>();
            for (JComponent c : selection) {
                if (delegate.getParent(c) != null) {
                    moved.add(c);
                    originals.put(c, startInParent.get(c));
                }
            }
            if (!moved.isEmpty()) {
                delegate.notifyObjectsMoved(moved, originals);
            }
        }
    }
}
