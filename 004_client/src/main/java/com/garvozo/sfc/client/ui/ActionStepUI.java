/*
 * Paints the action step and supplies its palette factory. drawStep reads the step status and
 * animation frame from the context, then draws the connectors, the state-coloured box, up to three
 * progress dots while deactivating, and finally the name on top. The factory hands out one shared
 * ActionStepUI for every element.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.action.AbstractActionStepDelegate;
import com.garvozo.sfc.elements.steps.action.ActionStepProperties;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ActionStepUI extends AbstractStepUI {
    @Override
    public void drawStep(ChartUIElement element,
                         ChartStatusContext context,
                         Graphics2D g) {
        int anim = context.getAnimationFrame();
        ChartStatus.StepElementStatus state = context.getStepStatus(element);

        drawDownLink(g);
        drawUpLink(g);

        // Drawn after the links so the box covers the part of the up link that enters it.
        drawShape(g, state, anim, rect);

        // The dots use the outline paint left by drawShape. Frame 0 shows no dots, frame 1 shows
        // one, frame 2 shows two, and frame 3 or higher shows all three.
        if (state.getElementState() == ElementStateEnum.Deactivating) {
            if (anim > 0)
                g.fill(ellipse1);
            if (anim > 1)
                g.fill(ellipse2);
            if (anim > 2)
                g.fill(ellipse3);
        }

        String name = (String) element.getOrDefault(ActionStepProperties.Name);
        drawName(g, name);
    }


    public final static ClientStepFactory FACTORY = new ActionStepFactory();

    public final static class ActionStepFactory extends AbstractActionStepDelegate
                                                       implements ClientStepFactory {
        /**
         * Created once per factory and returned for every element, so it must hold no per-element
         * state.
         */
        ActionStepUI ui = new ActionStepUI();

        /**
         * Both icons are loaded from the classpath when the factory is constructed.
         */
        Icon icon = new ImageIcon(getClass().getResource("/img/step-action.png"));
        Icon rollover = new ImageIcon(getClass().getResource("/img/step-action-over.png"));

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
        public String getPaletteText() 
        {
    		// Palette text comes from the resource bundle key, and the registry sorts factories by
    		// this localized text.
    		return BundleUtil.i18n("sfc.Step.Action", new Object[0]);
        }

        @Override
        public String getPaletteTooltip() 
        {
    		return BundleUtil.i18n("sfc.Step.Action.Tooltip", new Object[0]);
        }

        @Override
        public void initializeStep(ChartUIElement element) {

        }
    }
}
