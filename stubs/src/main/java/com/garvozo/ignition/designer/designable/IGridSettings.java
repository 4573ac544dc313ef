// Stand-in for the host platform's grid settings of a designable workspace.
package com.garvozo.ignition.designer.designable;

import java.awt.Color;

public interface IGridSettings {
    /** Grid spacing in designable pixels. */
    int getGridSize();

    boolean isGridVisible();

    /** Whether dragged items move in whole grid steps. */
    boolean isSnapToGrid();

    Color getGridColor();
}
