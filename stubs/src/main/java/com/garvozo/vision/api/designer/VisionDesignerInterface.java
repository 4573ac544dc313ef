// Stand-in for the host platform's Vision designer module as other modules reach it (context.getModule(VISION_MODULE_ID)): its component palette.
package com.garvozo.vision.api.designer;

public interface VisionDesignerInterface {
    String VISION_MODULE_ID = "com.garvozo.vision";

    Palette getPalette();
}
