/*
 * Draws an enclosing step as the inherited box with a diagonal mark cut across each corner, plus
 * links above and below and the step name. The corner marks are built once in the constructor from
 * the box's bounds. They are drawn with the same status as the box. The factory shares one
 * renderer, loads two palette icons, takes its label and tooltip from the resource bundle, and
 * names each new enclosing step E.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.enclosing.AbstractEnclosingStepDelegate;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class EnclosingStepUI extends AbstractStepUI {

    Shape corners;

    public EnclosingStepUI() {
        // The local variable hides the field until it is assigned at the end. The inherited rect
        // is already set up here, because superclass fields are initialised before this
        // constructor body runs.
        Path2D.Float corners = new Path2D.Float();
        // Each mark joins two points 25 units from a corner along its two edges. For example, with
        // the box at (x,y), the top-left mark runs from (x, y+25) to (x+25, y).
        int d = 25;
        corners.moveTo(rect.x, rect.y + d);
        corners.lineTo(rect.x + d, rect.y);

        // The remaining three marks are separate subpaths started with moveTo, so no line joins
        // one corner to the next.
        corners.moveTo(rect.x + rect.width - d, rect.y);
        corners.lineTo(rect.x + rect.width, rect.y + d);

        corners.moveTo(rect.x + rect.width, rect.y + rect.height - d);
        corners.lineTo(rect.x + rect.width - d, rect.y + rect.height);

        corners.moveTo(rect.x + d, rect.y + rect.height);
        corners.lineTo(rect.x, rect.y + rect.height - d);

        this.corners = corners;
    }


    @Override
    public void drawStep(ChartUIElement element, ChartStatusContext context, Graphics2D g) {
        ChartStatus.StepElementStatus state = context.getStepStatus(element);
        drawDownLink(g);
        drawUpLink(g);
        drawShape(g, state, 0, rect);
        // The corner marks go through the same drawShape call, with the same status and frame 0 as
        // the box, so both are drawn alike.
        drawShape(g, state, 0, corners);
        // The name is passed as stored, so a new step shows the E set by initializeStep until it
        // is renamed.
        drawName(g, (String)element.getOrDefault(ChartStepProperties.Name));
    }

    public static final ClientStepFactory FACTORY = new EnclosingStepFactory();

    public static final class EnclosingStepFactory extends AbstractEnclosingStepDelegate implements ClientStepFactory {

        EnclosingStepUI ui = new EnclosingStepUI();
        Icon icon = new ImageIcon(getClass().getResource("/img/step-enclosing.png"));
        Icon rollover = new ImageIcon(getClass().getResource("/img/step-enclosing-over.png"));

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
            return BundleUtil.i18n("sfc.Step.Enclosing");
        }

        @Override
        public String getPaletteTooltip() {
            return BundleUtil.i18n("sfc.Step.Enclosing.Tooltip");
        }

        @Override
        public void initializeStep(ChartUIElement element) {
            // Every newly placed enclosing step starts with the name E.
            element.set(ChartStepProperties.Name, "E");
        }
    }
}
