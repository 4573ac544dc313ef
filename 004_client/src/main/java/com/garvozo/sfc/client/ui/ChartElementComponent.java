package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * Gives callers one view of any drawn chart element: its model and element, its sizing rules, its
 * owning display panel, and an optional popup panel with its anchor point.
 */
public interface ChartElementComponent {
    ChartUIModel getModel();
    ChartUIElement getElement();
    boolean isResizable();
    Dimension getMinSize();
    SfcDisplayPanel getParent();
    JComponent getPopupDisplayPanel();
    boolean isPopupDisplayPanelUsed();
    Point getPopupAnchorPoint();
}
