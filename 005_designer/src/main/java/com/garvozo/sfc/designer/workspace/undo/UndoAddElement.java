/*
 * Undo entry for elements added to a chart model, either by a normal add or by a paste, which only
 * changes the description. execute adds each held element to the model and undo removes each one
 * by its id. Both directions use the same collection, so it must keep holding the same element
 * objects.
 */
package com.garvozo.sfc.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.sfc.designer.workspace.SfcWorkspace;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.util.Collection;

public class UndoAddElement implements UndoManager.UndoAction {

    private final SfcWorkspace workspace;
    private final ChartUIModel model;
    private final Collection<ChartUIElement> elements;
    private final boolean paste;

    public UndoAddElement(SfcWorkspace workspace, ChartUIModel model, Collection<ChartUIElement> elements, boolean paste) {
        this.workspace = workspace;
        this.model = model;
        this.elements = elements;
        this.paste = paste;
    }

    @Override
    public String getDescription() {
        return paste ? BundleUtil.i18n("sfc.Undo.Paste"):BundleUtil.i18n("sfc.Undo.Add");
    }

    @Override
    public boolean undo() {
        // The selection is reset to the design panel's own component before removal, so no removed
        // element stays selected.
        workspace.setSelectedItems(workspace.getSelectedDesignPanel().getDesignableComponent());

        for (ChartUIElement element : elements) {
            model.removeChartElement(element.getId());
        }
        return true;
    }

    @Override
    public boolean execute() {
        for (ChartUIElement element : elements) {
            model.addChartElement(element);
        }
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }


}
