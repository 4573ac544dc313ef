// Stand-in for the host platform's delegate for plain Swing items: children, bounds and moves straight on the components.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class JComponentItemDelegate implements DesignableDelegate {

    /** The JComponent children of a container, in z-order. */
    public static class ChildIterator implements Iterator<JComponent> {
        private final Container container;
        private int next;

        public ChildIterator(JComponent container) {
            this.container = container;
            advance();
        }

        private void advance() {
            while (next < container.getComponentCount() && !(container.getComponent(next) instanceof JComponent)) {
                next++;
            }
        }

        @Override
        public boolean hasNext() {
            return next < container.getComponentCount();
        }

        @Override
        public JComponent next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            JComponent c = (JComponent) container.getComponent(next++);
            advance();
            return c;
        }
    }

    @Override
    public boolean isOffsettingParent(JComponent container) {
        return isContainer(container);
    }

    @Override
    public boolean isContainer(JComponent item) {
        return item.getComponentCount() > 0;
    }

    @Override
    public JComponent getOffsettingParent(JComponent child) {
        return getParent(child);
    }

    @Override
    public JComponent getParent(JComponent child) {
        return child.getParent() instanceof JComponent p ? p : null;
    }

    @Override
    public Iterator<? extends JComponent> findChildren(JComponent container) {
        return new ChildIterator(container);
    }

    @Override
    public int getChildCount(JComponent container) {
        return container.getComponentCount();
    }

    @Override
    public Rectangle2D getBounds(JComponent source, JComponent relativeTo, Rectangle2D rect) {
        Rectangle r = source.getBounds();
        if (source.getParent() != null && relativeTo != null && relativeTo != source.getParent()) {
            r = SwingUtilities.convertRectangle(source.getParent(), r, relativeTo);
        }
        if (rect == null) {
            return r;
        }
        rect.setRect(r);
        return rect;
    }

    @Override
    public boolean isMovable(JComponent item) {
        return getParent(item) != null;
    }

    @Override
    public boolean isLocked(JComponent item) {
        return false;
    }

    @Override
    public boolean isRotateCapable(JComponent item) {
        return false;
    }

    /** The deepest JComponent under the point and each of its ancestors up to the container's first child. */
    @Override
    public List<JComponent> findObjectsAt(DesignableContainer container, Point point) {
        LinkedList<JComponent> hits = new LinkedList<>();
        Component root = (Component) container;
        Component c = SwingUtilities.getDeepestComponentAt(root, point.x, point.y);
        while (c != null && c != root) {
            if (c instanceof JComponent j) {
                hits.add(j);
            }
            c = c.getParent();
        }
        return hits;
    }

    @Override
    public void addObject(JComponent parent, JComponent newChild, Rectangle2D newBounds) {
        parent.add(newChild);
        newChild.setBounds(newBounds.getBounds());
        parent.revalidate();
        parent.repaint();
    }

    @Override
    public void moveObject(JComponent object, Point2D newLocation) {
        object.setLocation((int) Math.round(newLocation.getX()), (int) Math.round(newLocation.getY()));
    }

    @Override
    public void rotateObject(JComponent object, double angle, Point2D rotationAnchor) {
        throw new UnsupportedOperationException("Swing components cannot be rotated");
    }

    @Override
    public void scaleObject(JComponent object, Rectangle2D newBounds) {
        object.setBounds(newBounds.getBounds());
    }

    @Override
    public void setZOrderPosition(JComponent item, int position) {
        Container parent = item.getParent();
        if (parent != null) {
            parent.setComponentZOrder(item, Math.max(0, Math.min(position, parent.getComponentCount() - 1)));
            parent.repaint();
        }
    }

    @Override
    public void notifyObjectsMoved(List<JComponent> objects, Map<JComponent, Rectangle2D> originalPositions) {
        for (JComponent c : objects) {
            if (c.getParent() != null) {
                c.getParent().repaint();
            }
        }
    }

    @Override
    public void notifyObjectsRotated(List<JComponent> objects, double angle, Point2D rotationAnchor) {
        throw new UnsupportedOperationException("Swing components cannot be rotated");
    }

    @Override
    public void copyMove(List<JComponent> objects, double dX, double dY) {
        throw new UnsupportedOperationException("Plain Swing components cannot be copied; the workspace's delegate must do it");
    }
}
