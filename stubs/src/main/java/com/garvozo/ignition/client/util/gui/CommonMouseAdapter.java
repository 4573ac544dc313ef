// Stand-in for the host platform's mouse adapter that turns a popup-trigger press or release into onPopupTrigger, and other clicks into onClick.
package com.garvozo.ignition.client.util.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class CommonMouseAdapter extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
        popup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        popup(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            onClick(e, e.getPoint(), e.getModifiersEx());
        }
    }

    private void popup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
        }
    }

    /** The popup trigger (right button on most systems) at that point of the event's component. */
    protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
    }

    /** A click (the event's click count tells a double click) at that point of the event's component. */
    protected void onClick(MouseEvent event, Point point, int modifiers) {
    }
}
