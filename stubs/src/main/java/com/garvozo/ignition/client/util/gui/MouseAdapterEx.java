// Stand-in for the host platform's mouse adapter that also counts a press and release a few pixels apart as a click.
package com.garvozo.ignition.client.util.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class MouseAdapterEx extends MouseAdapter {
    private static final int SLOP = 4;
    private Point pressed;

    @Override
    public void mousePressed(MouseEvent e) {
        pressed = e.getPoint();
    }

    /** Swing sends no click when the mouse moved between press and release; a move of a few pixels still makes one here. */
    @Override
    public void mouseReleased(MouseEvent e) {
        Point p = e.getPoint();
        if (pressed != null && !pressed.equals(p) && pressed.distance(p) <= SLOP) {
            mouseClicked(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_CLICKED, e.getWhen(), e.getModifiersEx(),
                p.x, p.y, e.getClickCount(), false, e.getButton()));
        }
        pressed = null;
    }
}
