package com.garvozo.sfc.designer.api;

import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import javax.swing.JPopupMenu;

/**
 * Implemented by step editor providers to provide hooks for various element editing concerns.
 */
public interface StepConfigFactory {

    /**
     * Returns a new {@code ElementEditor} for the supplied element.
     */
    ElementEditor createConfigUI(ChartUIModel model, ChartUIElement element);

    /**
     * Populates the popup menu for the supplied element.
     */
    void initPopupMenu(ChartUIModel model, ChartUIElement element, JPopupMenu popupMenu);
}
