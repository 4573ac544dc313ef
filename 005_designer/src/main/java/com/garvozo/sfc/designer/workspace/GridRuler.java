/*
 * Draws numbered rulers for the SFC design panel's grid, labeling each grid cell with its index.
 * paintComponent reads the cell size from the display panel's resolution, aligns the visible clip
 * to grid lines and walks the cells. Measurements and drawing for a particular axis are left to
 * abstract hooks. X implements these hooks for the horizontal ruler, and Y for the vertical one,
 * which stacks its digits. Each ruler's background follows the interaction layer's focus through
 * InteractionLayer.bindFocusBackground.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.ignition.designer.designable.InteractionLayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class GridRuler extends JPanel {

    SfcDesignPanel designPanel;

    public GridRuler(SfcDesignPanel designPanel) {
        this.designPanel = designPanel;

        setOpaque(true);

        setFont(new Font("Dialog", Font.PLAIN, 8));

        JComponent interactionLayer = designPanel.getInteractionLayer();
        InteractionLayer.bindFocusBackground(interactionLayer, this);
    }


    /**
     * Hooks that select the axis: offset and extent read the clip's start and length along it, and
     * inc takes the grid cell size on that axis from the display resolution. minRes is the cell
     * size at or below which only every fifth cell is labeled.
     */
    protected abstract int offset(Rectangle bounds);
    protected abstract int extent(Rectangle bounds);
    protected abstract int inc(Dimension resolution);
    protected abstract int minRes();


    protected abstract void paintUnderline(Graphics2D g, int start, Rectangle area);

    protected abstract void paintLabel(Graphics2D g, int start, int label, Rectangle area);



    Rectangle area = new Rectangle();
    Rectangle clip = new Rectangle();

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D)graphics;
        super.paintComponent(g);

        area = SwingUtilities.calculateInnerArea(this, area);
        g.getClipBounds(clip);

        AffineTransform origTx = g.getTransform();

        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        Dimension resolution = designPanel.getDesignable().getDisplayPanel().getResolution();

        int res = inc(resolution);
        int minRes = minRes();

        int offset2d = offset(clip);
        int extent2d = extent(clip);

        // Starts 50 pixels before the clip so a label straddling its leading edge is still drawn,
        // but never below zero.
        int start = Math.max(0, offset2d - 50);

        // Rounds start down to a grid line: with res 20 and start 87, start % res is 7, so start
        // becomes 80 and the loop ends.
        while(start > 0 && start % res != 0) {
            start -= (start % res);
        }

        int v2d;
        int cell = 0;
        for (v2d = start; v2d < offset2d + extent2d; v2d += res) {
            cell = v2d / res;

            // we may not have to actually draw every line that is on a grid line
            // (or even to scale if we're viewing at a really small level)
            // in this case, only draw a number-label every five lines
            if (res > minRes || cell % 5 == 0) {
                // Each label sits at its cell's middle less 5 pixels; with res 20, the line at 80
                // labels cell 4 at position 85.
                paintLabel(g, v2d + res / 2 - 5, cell, area);
            }
        }

        g.setColor(Color.GRAY);
        // The underline runs from the first aligned grid line to the far edge of the inner area.
        paintUnderline(g, start, area);

        g.setTransform(origTx);
    }


    public static class X extends GridRuler {

        public X(SfcDesignPanel panel) {
            super(panel);

            // Fixed 12-pixel thickness; 10000 is the preferred length along the axis.
            setPreferredSize(new Dimension(10000, 12));
        }

        @Override
        protected int offset(Rectangle r) { return r.x; }

        @Override
        protected int extent(Rectangle r) { return r.width; }

        @Override
        protected int inc(Dimension resolution) { return resolution.width; }

        @Override
        protected int minRes() { return 20; }

        @Override
        protected void paintUnderline(Graphics2D g, int start, Rectangle area) {
            g.drawLine(start, 11, area.width, 11);
        }


        @Override
        protected void paintLabel(Graphics2D g, int pos, int value, Rectangle area) {
            g.drawString(Integer.toString(value), pos + 2, 8);
        }
    }



    public static class Y extends GridRuler {

        public Y(SfcDesignPanel panel) {
            super(panel);
            setPreferredSize(new Dimension(12, 10000));
        }

        @Override
        protected int offset(Rectangle r) { return r.y; }

        @Override
        protected int minRes() { return 30; }

        @Override
        protected int extent(Rectangle r) { return r.height; }

        @Override
        protected int inc(Dimension resolution) { return resolution.height; }

        @Override
        protected void paintUnderline(Graphics2D g, int start, Rectangle area) {
            g.drawLine(11, start, 11, area.height);
        }

        @Override
        protected void paintLabel(Graphics2D g, int pos, int value, Rectangle area) {
            // Draws the number as a vertical column of digits so it fits the 12-pixel-wide ruler.
            // Digits are split off least significant first into scratch, then drawn in reverse so
            // the most significant is on top. For 42, scratch holds "2" then "4", and "4" is drawn
            // above "2". Zero is handled separately because the loop would store nothing for it.
            int v = value;
            int c = 0;

            if (v == 0) {
                scratch[0] = numbers[0];
                c = 1;
            }
            else {
                while (v > 0 && c < scratch.length) {
                    scratch[c++] = numbers[v % 10];
                    v = v / 10;
                }
            }

            // Each digit advances 75% of the font's line height, packing the column tighter than
            // normal line spacing.
            float height = (g.getFontMetrics().getHeight() * 0.75f);
            float y = pos + height;
            float x = area.x + 3;

            for (int i = c - 1; i >= 0; i--) {
                g.drawString(scratch[i], x, y);
                y += height;
            }
        }

        /**
         * Holds at most ten digits; the split loop stops once it is full.
         */
        private String[] scratch = new String[10];

        private String[] numbers = { "0", "1", "2", "3", "4",
                                     "5", "6", "7", "8", "9" };

    }


}
