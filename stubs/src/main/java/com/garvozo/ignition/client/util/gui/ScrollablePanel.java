// Stand-in for the host platform's panel that can track a scroll pane's viewport width and height.
package com.garvozo.ignition.client.util.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollablePanel extends JPanel implements Scrollable {
    private boolean tracksWidth;
    private boolean tracksHeight;

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    public void setScrollableTracksViewportWidth(boolean tracks) {
        tracksWidth = tracks;
        revalidate();
    }

    public void setScrollableTracksViewportHeight(boolean tracks) {
        tracksHeight = tracks;
        revalidate();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        return orientation == javax.swing.SwingConstants.VERTICAL ? visible.height : visible.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return tracksWidth;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return tracksHeight;
    }
}
