/*
 * Draws an assertion step on the chart and provides the palette factory that hands that drawing to
 * the editor. drawStep reads the animation frame and the step's status from the context. It draws
 * the links above and below, then the step box, then, only while the step is deactivating, up to
 * three filled ellipses chosen by the frame, and last the step name. The factory builds one shared
 * renderer and two palette icons, and returns that same renderer for every element.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.assertion.AbstractAssertionStepDelegate;
import com.garvozo.sfc.elements.steps.assertion.AssertionStepProperties;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;

public class AssertionStepUI extends AbstractStepUI {

    @Override
    public void drawStep(ChartUIElement element, ChartStatusContext context, Graphics2D g) {
        int anim = context.getAnimationFrame();
        ChartStatus.StepElementStatus state = context.getStepStatus(element);

        drawDownLink(g);
        drawUpLink(g);
        drawShape(g, state, anim, rect);

        // While deactivating, frame 1 fills one ellipse, frame 2 fills two and frame 3 or higher
        // fills all three, so frame 0 shows none. No paint is set here, so the ellipses use the
        // graphics' current paint.
        if(state.getElementState() == ElementStateEnum.Deactivating) {
            if(anim > 0) {
                g.fill(ellipse1);
            }
            if(anim > 1) {
                g.fill(ellipse2);
            }
            if(anim > 2) {
                g.fill(ellipse3);
            }
        }

        // getOrDefault may give null, and defaultString turns that into an empty string, so
        // drawName always gets a non-null name.
        String name = StringUtils.defaultString((String)element.getOrDefault(AssertionStepProperties.Name));
        drawName(g, name);
    }

    public static final ClientStepFactory FACTORY = new AssertionStepFactory();

    public static final class AssertionStepFactory extends AbstractAssertionStepDelegate implements ClientStepFactory {

        /**
         * Every assertion element is drawn by this one instance, so drawStep keeps nothing per
         * element.
         */
        AssertionStepUI ui = new AssertionStepUI();
        /**
         * Both icons are loaded from the classpath once, when the factory is built.
         */
        Icon icon = new ImageIcon(getClass().getResource("/img/step-assertion.png"));
        Icon rollover = new ImageIcon(getClass().getResource("/img/step-assertion-over.png"));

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
            return BundleUtil.i18n("sfc.Step.Assertion");
        }

        @Override
        public String getPaletteTooltip() {
            return BundleUtil.i18n("sfc.Step.Assertion.Tooltip");
        }

        /**
         * New assertion steps keep their default properties, since nothing is set here.
         */
        @Override
        public void initializeStep(ChartUIElement element) {
        }
    }

}
