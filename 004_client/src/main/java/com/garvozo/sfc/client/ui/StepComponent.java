/*
 * Draws a chart step by delegating to a StepUI that the step factory registered for the element's
 * FactoryId creates, then overlays a breakpoint marker. It repaints when any property the StepUI
 * lists as repaint-relevant changes. On every chart status change it looks up a tooltip for this
 * step in the chart-scope JSON and caches it; if the text changed and a tooltip is currently
 * shown, it updates that tip in place. Swing's ToolTipManager reads the cached text through
 * getToolTipText.
 */
package com.garvozo.sfc.client.ui;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeListener;

import javax.swing.JToolTip;
import javax.swing.ToolTipManager;
import javax.swing.border.LineBorder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StepComponent extends AbstractChartElementComponent {

    private ChartStatusContext context;
    private StepUI ui;

    /**
     * A red centre fading to black within radius 30 of (137,77), drawn over the marker circle.
     */
    private static Paint breakpointPaintActive =
        new RadialGradientPaint(137, 77, 30, new float[]{0, 1}, new Color[]{Color.RED, Color.BLACK});
    private static Paint breakpointPaintInactive =
        Color.RED;

    /**
     * A 28 unit circle whose bounding box spans 127 to 155 across and 67 to 95 down.
     */
    private static Shape breakpointShape = new Ellipse2D.Float(127, 67, 28, 28);
    private static Stroke breakpointStrokeInactive =
        new BasicStroke(6);

    /**
     * The same listener instance is registered for every repaint property, and it only repaints.
     */
    private transient PropertyChangeListener repaintListener = evt -> repaint();
    private String tooltip = null;
    private JToolTip displayedTooltip = null;


    public StepComponent(final ChartUIModel m,
                         final ClientStepRegistry cpr,
                         final ChartStatusContext context,
                         final ChartUIElement element) {

        super(m, element);
        this.context = context;

        String factoryId = element.get(ChartStepProperties.FactoryId);
        Optional<ClientStepFactory> mf = cpr.getStepFactory(factoryId);

        // An unknown factory id fails construction with an IllegalArgumentException that names the
        // id.
        if (!mf.isPresent()) {
            throw new IllegalArgumentException("No step factory for id: " + factoryId);
        }

        ui = mf.get().createStepUI(element);

        for (Property p : ui.getRepaintProperties()) {
            element.addPropertyChangeListener(p, repaintListener);
        }

        // Registration is what makes Swing ask getToolTipText when the pointer hovers over the
        // step.
        ToolTipManager.sharedInstance().registerComponent(this);

        context.addChangeListener(e -> {
            String tooltip = getStepTooltip();

            // The null-safe comparison skips all work when the tooltip is unchanged.
            if (!Objects.equal(this.tooltip, tooltip)) {
                this.tooltip = tooltip;

                // The visible tip is only updated with non-blank text.
                if (displayedTooltip != null && StringUtils.isNotBlank(this.tooltip)) {
                    displayedTooltip.setTipText(this.tooltip);
                }
            }
        });
    }

    /**
     * For example, {"activeSteps":{"<element id>":{"tooltip":"Filling"}}} yields "Filling". It
     * returns null when there is no chart status, the step is not in activeSteps, there is no
     * tooltip key, or the JSON cannot be read as expected.
     */
    private String getStepTooltip() {
        if (context.getChartStatus().isPresent()) {
            try {
                JSONObject json = context.getChartStatus().get().getChartScopeJson();
                JSONObject activeSteps = json.getJSONObject("activeSteps");
                String elementId = element.getId().toString();

                if (!activeSteps.has(elementId)) {
                    return null;
                }

                JSONObject stepScope = activeSteps.getJSONObject(elementId);

                if (!stepScope.has("tooltip")) {
                    return null;
                }

                return stepScope.getString("tooltip");
            } catch (JSONException jsone) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getToolTipText() {
        return tooltip;
    }

    @Override
    public JToolTip createToolTip() {
        JToolTip tip = super.createToolTip();
        tip.setBackground(Color.WHITE);
        tip.setBorder(new LineBorder(Color.black));
        // The last created tip is kept so the status listener can change its text while it is
        // shown.
        displayedTooltip = tip;
        return tip;
    }

    @Override
    protected void draw(Graphics2D g) {
        ui.drawStep(element, context, g);

        // A breakpoint that the step status reports as active takes precedence and is drawn as a
        // filled gradient disc. Otherwise a configured breakpoint is drawn as a 6 unit red ring;
        // with neither, nothing is added.
        if (context.getStepStatus(element).isBreakpointActive()) {
            g.setPaint(breakpointPaintActive);
            g.fill(breakpointShape);
        } else if ((Boolean) element.getNonNull(ChartStepProperties.Breakpoint, false)) {
            g.setPaint(breakpointPaintInactive);
            g.setStroke(breakpointStrokeInactive);
            g.draw(breakpointShape);
        }
    }


}
