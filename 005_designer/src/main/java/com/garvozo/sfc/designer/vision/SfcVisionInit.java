package com.garvozo.sfc.designer.vision;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.sfc.client.vision.SFCMonitoringPanel;
import com.garvozo.sfc.designer.vision.beaninfo.SFCMonitoringPanelBeanInfo;
import com.garvozo.vision.api.designer.JavaBeanPaletteItem;
import com.garvozo.vision.api.designer.PaletteItemGroup;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

/**
 * Puts the SFC monitor component into the Vision designer's component palette. It is a class of its
 * own so that the designer hook reaches the Vision module's classes only when that module is
 * present; all the work is done by the constructor.
 */
public class SfcVisionInit {

    /**
     * Adds one "SFC" group holding the monitor component's palette entry.
     */
    public SfcVisionInit(DesignerContext context) {
        // The cast assumes the Vision module is loaded; the designer hook is meant to construct
        // this class only in that case.
        VisionDesignerInterface vision =
            (VisionDesignerInterface) context.getModule(VisionDesignerInterface.VISION_MODULE_ID);

        // The component is described to the palette by its BeanInfo, which lives in the designer
        // part, apart from the component itself.
        PaletteItemGroup group = vision.getPalette().addGroup("SFC");
        group.addPaletteItem(new JavaBeanPaletteItem(SFCMonitoringPanel.class, new SFCMonitoringPanelBeanInfo()));
    }
}
