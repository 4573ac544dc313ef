/*
 * Draws the chart's begin step as a downward-pointing triangle with a bold B and a link below it,
 * and supplies a palette factory for it. The triangle is built once in the constructor. The letter
 * shape is built on the first draw, because it needs the font render context of a live graphics
 * object. The factory shares one renderer, returns no icons or tooltip, uses the fixed label
 * Begin, and leaves new elements unchanged.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.begin.AbstractBeginStepDelegate;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;

import javax.swing.Icon;

public class BeginStepUI extends AbstractStepUI {

    public static final String FACTORY_ID = "begin-step";

    /**
     * The triangle's vertices are (12,12), (148,12) and (80,88), so the top edge is flat and the
     * apex sits at the bottom centre, x=80.
     */
    Path2D outline = new Path2D.Float();

    Shape letterB;

    public BeginStepUI() {
        outline.moveTo(12, 12);
        outline.lineTo(148, 12);
        outline.lineTo(80, 88);
        outline.closePath();
    }

    @Override
    public void drawStep(ChartUIElement element, ChartStatusContext context, Graphics2D g) {
        // The glyph outline is made once and cached, with its baseline origin at (60,60). Because
        // the renderer is shared, the render context of the first graphics drawn with is the one
        // the cached shape keeps.
        if(letterB == null) {
            Font f = new Font("Dialog", Font.BOLD, 50);
            GlyphVector gv = f.createGlyphVector(g.getFontMetrics(f).getFontRenderContext(), new char[]{'B'});
            letterB = gv.getOutline(60, 60);
        }

        ChartStatus.StepElementStatus state = context.getStepStatus(element);

        // Frame 0 is passed, so the begin step never animates.
        drawShape(g, state, 0, outline);
        drawDownLink(g);

        // The letter is filled in black after the outline so that it sits on top of it.
        g.setPaint(Color.BLACK);
        g.fill(letterB);
    }

    public static final ClientStepFactory FACTORY = new BeginStepFactory();

    public static final class BeginStepFactory extends AbstractBeginStepDelegate implements ClientStepFactory {

        BeginStepUI ui = new BeginStepUI();

        @Override
        public StepUI createStepUI(ChartUIElement element) {
            return ui;
        }

        @Override
        public String getCategory() {
            return "";
        }

        @Override
        public Icon getPaletteIcon() {
            return null;
        }

        @Override
        public Icon getRolloverPaletteIcon() {
            return null;
        }

        @Override
        public String getPaletteText() {
            return "Begin";
        }

        @Override
        public String getPaletteTooltip() {
            return null;
        }

        @Override
        public void initializeStep(ChartUIElement element) {
        }
    };
}
