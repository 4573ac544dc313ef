package com.garvozo.sfc.client.api;

import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.uimodel.ChartUIElement;

import javax.swing.Icon;

/**
 * Client-specific step factory for creating actual step instances and registering them
 * with the front end systems.
 */
public interface ClientStepFactory extends StepDelegate {
    /**
     * This object's unique identifier.
     * @return the id of this factory
     */
    String getId();

    /**
     * Retrieve the category into which this step should be placed in the palette.
     * @return the category name
     */
    String getCategory();

    /**
     * Retrieve the base palette icon.  The size and shape should be as per the other
     * icons in the palette.  This is typically an image of the step shape.
     * @return the palette icon
     */
    Icon getPaletteIcon();

    /**
     * Retrieve the rollover palette icon.  This is equivalent to the base icon, but
     * indicates that the mouse is hovering over the element.  For the built in steps,
     * this has an enlarged bottom link region which indicates where that link region
     * can be found on the standard base icon.
     * @return the palette icon to use when the mouse is hovering over the icon
     */
    Icon getRolloverPaletteIcon();

    /**
     * The text that appears underneath the palette icon, or as the title of the icon in the grid view
     * of the palette.  If this steps does not have a name, or the name is provided when the instance of
     * the step is placed on the chart and it can be edited, then the returned text is expected to be blank.
     * @return the text to display in the palette, blank if the text is provided by the end-user
     */
    String getPaletteText();

    /**
     * The tooltip text to place on the palette step, or blank if none is desired.
     * @return the tooltip text
     */
    String getPaletteTooltip();

    /**
     * Invoked when a step has been placed on a chart by an end-user.  This provides the
     * step factory an opportunity to modify the element to provide the UI with necessary
     * configuration properties, such as a display name.
     * @param element the element placed on the canvas of the chart by the end-user.
     */
    void initializeStep(ChartUIElement element);

    /**
     * Create the UI for this step.  It is assumed that the step is stateless and may be used
     * to represent multiple chart elements as desired.
     * @return the step UI to paint the UI
     */
    StepUI createStepUI(ChartUIElement element);
}
