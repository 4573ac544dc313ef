/*
 * Paints a highlight on a chart grid cell that marks how a compiler link order treats each of the
 * cell's four sides. Each side draws one glyph, chosen by whether that side is In, Out or Any. The
 * panel and location go to the parent highlight class, and this class only paints.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.uimodel.ChartCompiler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

class LinkOrderHighlight extends AbstractSfcGridHighlight {
    private static final Font FONT = new Font("Monospaced", Font.PLAIN, 22);

    /**
     * May be null, and then paint draws a question mark on every side instead of direction glyphs.
     */
    ChartCompiler.LinkOrder order;

    public LinkOrderHighlight(SfcDisplayPanel panel, Point location, ChartCompiler.LinkOrder order) {
        super(panel, location);
        this.order = order;
    }

    @Override
    protected void paint(Graphics2D g) {
        g.setColor(Color.GRAY);
        g.setFont(FONT);

        if (order != null) {
            // Top and bottom use mirrored glyphs: the escape drawn for top In is the one drawn for
            // bottom Out, and the reverse.
            switch (order.top()) {
                case In:
                    g.drawString("\u25be", 83, 18);
                    break;
                case Out:
                    g.drawString("\u25b4", 83, 18);
                    break;
                // Any uses the same escape on all four sides, at a position shifted slightly from
                // the In and Out glyphs on the top, bottom and right sides.
                case Any:
                    g.drawString("\u25ca", 83, 22);
                    break;
            }

            // A side whose value matches none of the three cases draws nothing.
            switch (order.bottom()) {
                case In:
                    g.drawString("\u25b4", 83, 100);
                    break;
                case Out:
                    g.drawString("\u25be", 83, 100);
                    break;
                case Any:
                    g.drawString("\u25ca", 83, 94);
                    break;
            }

            // Left and right swap their In and Out glyphs the same way top and bottom do.
            switch (order.left()) {
                case In:
                    g.drawString("\u25b6", 4, 70);
                    break;
                case Out:
                    g.drawString("\u25c0", 4, 70);
                    break;
                case Any:
                    g.drawString("\u25ca", 4, 70);
                    break;
            }

            switch (order.right()) {
                case In:
                    g.drawString("\u25c0", 146, 70);
                    break;
                case Out:
                    g.drawString("\u25b6", 146, 70);
                    break;
                case Any:
                    g.drawString("\u25ca", 140, 70);
                    break;
            }
        } else {
            g.drawString("?", 83, 18);
            g.drawString("?", 83, 100);
            g.drawString("?", 4, 70);
            g.drawString("?", 146, 70);
        }
    }

}
