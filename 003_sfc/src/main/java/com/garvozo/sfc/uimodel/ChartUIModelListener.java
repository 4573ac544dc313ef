/*
 * Callbacks for observers of element additions, element removals and wider structure changes in a
 * chart model.
 */
package com.garvozo.sfc.uimodel;

public interface ChartUIModelListener {

    void elementAdded(ChartUIElement el);

    void elementRemoved(ChartUIElement el);

    void structureChanged();

}
