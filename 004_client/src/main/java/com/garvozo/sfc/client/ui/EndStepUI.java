/*
 * Draws the chart's end step as an upward-pointing triangle with a bold E and a link above it, and
 * supplies its palette factory. When a chart status exists and this step has a last-activation
 * time, the triangle is filled with the RUNNING paint and outlined with a thick black stroke,
 * whatever its current state. Otherwise it is drawn from its status with frame 0. The factory
 * shares one renderer and two icons, and names each new end step __end.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.end.AbstractEndStepDelegate;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Path2D;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class EndStepUI extends AbstractStepUI {

    public static final String FACTORY_ID = "end-step";

    /**
     * The triangle's vertices are (12,88), (148,88) and (80,12). It mirrors the begin outline,
     * with the flat side at the bottom and the apex at the top centre.
     */
    Path2D outline = new Path2D.Float();

    Shape letterE;

    public EndStepUI() {
        outline.moveTo(12, 88);
        outline.lineTo(148, 88);
        outline.lineTo(80, 12);
        outline.closePath();
    }

    @Override
    public void drawStep(ChartUIElement e, ChartStatusContext context, Graphics2D g) {
        // The letter shape is built and cached on the first draw, because it needs a live font
        // render context.
        if(letterE == null) {
            Font f = new Font("Dialog", Font.BOLD, 50);
            GlyphVector gv = f.createGlyphVector(g.getFontMetrics(f).getFontRenderContext(), new char[]{'E'});
            // The baseline is at (60,75), lower than the begin step's 60, which puts the letter in
            // the wider lower part of this triangle.
            letterE = gv.getOutline(60, 75);
        }

        Optional<ChartStatus> status = context.getChartStatus();
        ChartStatus.StepElementStatus state = context.getStepStatus(e);

        drawUpLink(g);

        // Both a chart status and a recorded activation are needed. Without either, the step falls
        // back to the usual drawing from its state.
        if(status.isPresent() && state.getLastActivation() != null) {
            g.setPaint(RUNNING);
            g.fill(outline);
            g.setStroke(THICK_STROKE);
            g.setPaint(Color.BLACK);
            g.draw(outline);
        }
        else {
            drawShape(g, state, 0, outline);
        }

        // The paint is set back to black, because the first branch leaves RUNNING as the current
        // paint.
        g.setPaint(Color.BLACK);
        g.fill(letterE);
    }


    public static final ClientStepFactory FACTORY = new EndStepFactory();

    public static final class EndStepFactory extends AbstractEndStepDelegate implements ClientStepFactory {

        EndStepUI ui = new EndStepUI();

        Icon icon = new ImageIcon(getClass().getResource("/img/step-end.png"));
        Icon rollover = new ImageIcon(getClass().getResource("/img/step-end-over.png"));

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
             return icon;
        }

        @Override
        public Icon getRolloverPaletteIcon() {
             return rollover;
        }

        @Override
        public String getPaletteText() {
             return BundleUtil.i18n("sfc.Step.End");
        }

        @Override
        public String getPaletteTooltip() {
             return BundleUtil.i18n("sfc.Step.End.Tooltip");
        }

        @Override
        public void initializeStep(ChartUIElement element) {
            // Every new end step is named __end.
            element.set(ChartStepProperties.Name, "__end");
        }
    }
}
