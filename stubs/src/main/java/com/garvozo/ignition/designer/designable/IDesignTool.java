// Stand-in for the host platform's design tool: gets the mouse input of the selected design panel's interaction layer.
package com.garvozo.ignition.designer.designable;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

/** Points are in interaction layer coordinates; modifiers are InputEvent extended modifiers. */
public interface IDesignTool {
    /** The tool now works on this panel (the workspace's selected one). */
    void install(DesignPanel panel);

    void uninstall();

    void onPress(Point p, int modifiers);

    void onRelease(Point p, int modifiers);

    void onDrag(Point p, int modifiers);

    void onMove(Point p, int modifiers);

    void onDoubleClick(Point p, int modifiers);

    void onPopupTrigger(Point p, int modifiers);

    /** The workspace's selected items changed. */
    void selectionChanged(List<JComponent> selection);

    /** Paints the tool's marks (handles, rubber band) with g in designable coordinates. */
    void paint(Graphics2D g);
}
