// Stand-in for the host platform's "loading" label, with its busy icon.
package com.garvozo.ignition.client.util.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LoadingLabel extends JLabel {
    /** A 16 x 16 busy ring. */
    public static final Icon LOADING_GIF = new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2.5f));
            g2.setColor(Color.LIGHT_GRAY);
            g2.drawOval(x + 2, y + 2, 12, 12);
            g2.setColor(Color.GRAY);
            g2.drawArc(x + 2, y + 2, 12, 12, 90, 120);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    };

    public LoadingLabel() {
        super("Loading...");
    }
}
