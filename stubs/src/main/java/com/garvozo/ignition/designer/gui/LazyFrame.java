// Stand-in for the host platform's frame whose contents and window are built on first open.
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The contents are added to this panel; open() builds them once (lazyInit), puts the panel in its
 * window (made then, so creating a LazyFrame needs no display) and shows it centred on
 * getCenteringParent(); close() hides it.
 */
public abstract class LazyFrame extends JPanel {
    private final String title;
    private JFrame frame;
    private boolean initialized;

    protected LazyFrame(String title) {
        super(new BorderLayout());
        this.title = title;
    }

    protected abstract void lazyInit();

    /** The component the window is centred on when opened; null centres it on the screen. */
    protected Component getCenteringParent() {
        return null;
    }

    public void open() {
        if (!initialized) {
            initialized = true;
            lazyInit();
        }
        if (frame == null) {
            frame = new JFrame(title);
            frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            frame.setContentPane(this);
            frame.pack();
        }
        frame.setLocationRelativeTo(getCenteringParent());
        frame.setVisible(true);
        frame.toFront();
    }

    public void close() {
        if (frame != null) {
            frame.setVisible(false);
        }
    }
}
