// Stand-in for the host platform's selection control: the handles painted around a selection and dragged to change it.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JComponent;

/** Points and offsets are in designable coordinates. */
public interface ISelectionControl {
    void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection);

    void uninstall();

    void paint(Graphics2D g);

    /** Whether a handle under the point takes the press; the drag then goes to it. */
    boolean startDrag(Point2D p, int modifiers);

    void drag(double dX, double dY, int modifiers);

    void endDrag(double dX, double dY, int modifiers);

    /** Marks the handle under the pointer (painted as hovered); true when there is one. */
    boolean hover(Point2D p);
}
