package com.garvozo.sfc.client.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Graphics2D;
import java.util.Set;

/**
 * This is the client-side delegate for displaying a step chart element.  The step chart element
 * is placed on the model as-is using the property values held within the element to customize
 * the display.
 */
public interface StepUI {
    /**
     * Draws in unscaled cell coordinates; the calling component applies scaling to the element's
     * size.
     */
    void drawStep(ChartUIElement element, ChartStatusContext context, Graphics2D g);

    /**
     * Element properties whose change should trigger a repaint of the step.
     */
    Set<Property> getRepaintProperties();
}
