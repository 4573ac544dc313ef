/*
 * Renders a resizable sticky-note chart element. The body is a shape with three rounded corners
 * and a diagonally cut lower-right corner, filled with a gradient that runs from the note's
 * background colour to a darker shade of it. A shaded folded-corner triangle is drawn over the
 * cut, and paintComponent lets the superclass paint first, then overlays the note text line by
 * line. One shared listener repaints the component whenever the note's text, font, background or
 * foreground property changes.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.NoteProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrTokenizer;

public class NoteComponent extends AbstractChartElementComponent {

    Shape corner;
    /**
     * Runs from gray at the origin to white at (-30,-30), so once draw translates to the body's
     * lower-right corner, the fold is shaded from gray at the cut toward white at its inner tip.
     */
    GradientPaint cornerGradient = new GradientPaint(0, 0, Color.gray, -30, -30, Color.WHITE);

    public NoteComponent(final ChartUIModel model, final ChartUIElement element) {
        super(model, element);

        // The triangle lies wholly in negative coordinates, with its right angle at (-30,-30), so
        // it sits up and left of whatever point the graphics is translated to. The path is left
        // open: fill closes it implicitly, while draw strokes only the two legs, leaving the open
        // side along the body's diagonal cut.
        Path2D corner = new Path2D.Float();
        corner.moveTo(-30, -1);
        corner.lineTo(-30, -30);
        corner.lineTo(-1, -30);
        this.corner = corner;

        PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                NoteComponent.this.repaint();
            }
        };
        // All four properties share one listener that only repaints, because each of them affects
        // drawing alone.
        element.addPropertyChangeListener(NoteProperties.Note, listener);
        element.addPropertyChangeListener(NoteProperties.NoteFont, listener);
        element.addPropertyChangeListener(NoteProperties.NoteBackground, listener);
        element.addPropertyChangeListener(NoteProperties.NoteForeground, listener);
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Here the size is read without the 1 by 1 fallback that draw uses.
        Dimension dim = this.getElement().getSize();
        // A separate graphics copy keeps the text scaling from leaking back into g, and the
        // finally block disposes of it even if drawing fails.
        Graphics2D childGraphics = (Graphics2D) g.create();
        try {
            // Scales the 160 by 100 unit cells of the note to the component's pixel size, so the
            // text matches the drawn note body.
            double scaleX = ((double) getWidth()) / (dim.width * CELL_WIDTH);
            // Scale is the component's pixel width divided by the note's width in cells times
            // CELL_WIDTH, so the text shrinks or grows together with the note body.
            double scaleY = ((double) getHeight()) / (dim.height * CELL_HEIGHT);
            childGraphics.scale(scaleX, scaleY);

            drawText(childGraphics);
        } finally {
            childGraphics.dispose();
        }
    }


    protected void drawText(Graphics2D g) {
        // A null note becomes an empty string, and empty tokens are kept, so "a\n\nb" yields the
        // three lines "a", "", "b" and blank lines keep their vertical space.
        String text = StringUtils.defaultString((String) element.getOrDefault(NoteProperties.Note));
        StrTokenizer tok = new StrTokenizer(text, "\n");
        tok.setIgnoreEmptyTokens(false);
        String[] lines = tok.getTokenArray();

        Font font = (Font) element.getNonNull(NoteProperties.NoteFont, NoteProperties.DEFAULT_FONT);
        g.setColor((Color) element.getNonNull(NoteProperties.NoteForeground, Color.BLACK));
        g.setFont(font);

        FontMetrics fm = g.getFontMetrics();
        int height = fm.getHeight();
        for (int i = 0; i < lines.length; i++) {
            // The baseline of line i is (i+1) times the font height plus 3, indented 10 units.
            // With a height of 15, lines sit at 18, 33 and 48. defaultString guards against a null
            // token.
            g.drawString(StringUtils.defaultString(lines[i], ""), 10, (i + 1) * height + 3);
        }
    }


    @Override
    protected void draw(Graphics2D g) {
        Dimension size = (Dimension)element.getNonNull(ChartUIElement.Size, new Dimension (1, 1));

        // The last unit coordinate inside the note, so the outline stays within the cells rather
        // than on the next cell's first column or row.
        int maxX = size.width * CELL_WIDTH - 1;
        int maxY = size.height * CELL_HEIGHT - 1;

        int cornerSize = 32;

        Path2D background = new Path2D.Float();
        // r is the radius of the three rounded corners; each quadTo uses the corner point itself
        // as its control point. The lower-right corner is instead cut diagonally by cornerSize
        // units to make room for the fold.
        int r = 15;
        background.moveTo(r, 1);
        background.quadTo(1, 1, 1, r);
        background.lineTo(1, maxY - r);
        background.quadTo(1, maxY, r, maxY);
        background.lineTo(maxX - cornerSize, maxY);
        background.lineTo(maxX, maxY - cornerSize);
        background.lineTo(maxX, r);
        background.quadTo(maxX, 1, maxX - r, 1);
        background.closePath();

        Color color = (Color)this.element.getNonNull(NoteProperties.NoteBackground, Color.BLACK);

        float[] hsb = new float[3];
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
        // The shade raises saturation by 0.05, capped at 1, and lowers brightness by 0.1, floored
        // at 0; a brightness of 0.05 becomes 0.
        Color darker = new Color(Color.HSBtoRGB(hsb[0], Math.min(1, hsb[1] + 0.05f), Math.max(0, hsb[2] - 0.1f)));

        // The gradient goes from the base colour at the top-left to the darker shade at (maxX/4,
        // maxY), so it darkens mostly downward.
        g.setPaint(new GradientPaint(0, 0, color, maxX / 4, maxY, darker));
        g.fill(background);
        g.setColor(Color.GRAY);
        g.draw(background);

        // lower right corner
        g.translate(maxX, maxY);
        g.setPaint(cornerGradient);
        g.fill(corner);
        g.setColor(Color.GRAY);
        g.draw(corner);
        g.translate(-1 * maxX, -1 * maxY);
    }


    @Override
    public boolean isResizable() {
        return true;
    }
}
