// Stand-in for the host platform's grid settings bean: an 8 pixel grid, hidden and not snapping until set.
package com.garvozo.ignition.designer.designable;

import java.awt.Color;

public class BasicGridSettings implements IGridSettings {
    private int gridSize = 8;
    private boolean gridVisible;
    private boolean snapToGrid;
    private Color gridColor = new Color(0, 0, 0, 40);

    @Override
    public int getGridSize() {
        return gridSize;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = Math.max(1, gridSize);
    }

    @Override
    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    @Override
    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    @Override
    public Color getGridColor() {
        return gridColor;
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
    }
}
