// Stand-in for the host platform's designable delegate: how the design tools find, measure, move and scale the items of a container.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/** Locations and bounds of an item are in the coordinates of its parent item unless said otherwise. */
public interface DesignableDelegate {
    /** Whether the children's coordinates are relative to this container. */
    boolean isOffsettingParent(JComponent container);

    boolean isContainer(JComponent item);

    JComponent getOffsettingParent(JComponent child);

    /** The parent item, or null for the root item. */
    JComponent getParent(JComponent child);

    Iterator<? extends JComponent> findChildren(JComponent container);

    int getChildCount(JComponent container);

    /** The bounds of source in the coordinates of relativeTo, stored into rect when it is not null. */
    Rectangle2D getBounds(JComponent source, JComponent relativeTo, Rectangle2D rect);

    boolean isMovable(JComponent item);

    boolean isLocked(JComponent item);

    boolean isRotateCapable(JComponent item);

    /** The items under the point (in container coordinates), innermost first; the root item last. */
    List<JComponent> findObjectsAt(DesignableContainer container, Point point);

    void addObject(JComponent parent, JComponent newChild, Rectangle2D newBounds);

    void moveObject(JComponent object, Point2D newLocation);

    void rotateObject(JComponent object, double angle, Point2D rotationAnchor);

    void scaleObject(JComponent object, Rectangle2D newBounds);

    void setZOrderPosition(JComponent item, int position);

    /** Called once a move or resize by the tools has ended; the map holds each item's bounds before it. */
    void notifyObjectsMoved(List<JComponent> objects, Map<JComponent, Rectangle2D> originalPositions);

    void notifyObjectsRotated(List<JComponent> objects, double angle, Point2D rotationAnchor);

    /** Adds copies of the items, offset by (dX, dY) pixels. */
    void copyMove(List<JComponent> objects, double dX, double dY);
}
