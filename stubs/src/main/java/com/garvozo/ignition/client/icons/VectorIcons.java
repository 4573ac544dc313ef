// Stand-in for the host platform's vector icon set: 16 x 16 icons drawn in code, a glyph for each name.
package com.garvozo.ignition.client.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

public class VectorIcons {
    private static final Map<String, Icon> ICONS = new ConcurrentHashMap<>();

    private VectorIcons() {
    }

    /** The icon of that name; a name without a glyph of its own shows its first letter. */
    public static Icon get(String name) {
        return ICONS.computeIfAbsent(name, VectorIcons::draw);
    }

    private static Icon draw(String name) {
        String glyph;
        boolean lens = name.startsWith("zoom");
        switch (name) {
            case "add2":
            case "zoom_in":
                glyph = "+";
                break;
            case "delete2":
            case "zoom_out":
                glyph = "\u2212";
                break;
            case "functions":
                glyph = "f";
                break;
            case "view_1_1":
                glyph = "1:1";
                break;
            case "edit":
                glyph = "\u270E";
                break;
            case "refresh":
                glyph = "\u21BB";
                break;
            default:
                glyph = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        }
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(c != null && !c.isEnabled() ? Color.GRAY : new Color(60, 90, 140));
                g2.setStroke(new BasicStroke(1.2f));
                if (lens) {
                    g2.drawOval(x + 1, y + 1, 10, 10);
                    g2.drawLine(x + 10, y + 10, x + 15, y + 15);
                } else {
                    g2.drawRoundRect(x, y, 15, 15, 4, 4);
                }
                g2.setFont(new Font("Dialog", Font.BOLD, glyph.length() > 1 ? 7 : 11));
                FontMetrics fm = g2.getFontMetrics();
                int size = lens ? 12 : 16;
                g2.drawString(glyph, x + (size - fm.stringWidth(glyph)) / 2, y + (size + fm.getAscent() - fm.getDescent()) / 2);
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
    }
}
