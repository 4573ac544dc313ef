/*
 * Undo entry for elements deleted from a chart model, either by a delete or by a cut, which only
 * changes the description. execute resets the selection and then removes each element by id, and
 * undo adds the same element objects back.
 */
package com.garvozo.sfc.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.sfc.designer.workspace.SfcWorkspace;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.util.Collection;

public class UndoDeleteElement implements UndoManager.UndoAction {
    private final SfcWorkspace workspace;
    private final ChartUIModel model;
    private final Collection<ChartUIElement> elements;
    private final boolean cut;

    public UndoDeleteElement(SfcWorkspace workspace, ChartUIModel model, Collection<ChartUIElement> elements, boolean cut) {
        this.workspace = workspace;
        this.model = model;
        this.elements = elements;
        this.cut = cut;
    }

    @Override
    public String getDescription() {
        return cut ? BundleUtil.i18n("sfc.Undo.Cut"):BundleUtil.i18n("sfc.Undo.Delete");
    }

    @Override
    public boolean undo() {
        for (ChartUIElement element : elements) {
            model.addChartElement(element);
        }
        return true;
    }

    @Override
    public boolean execute() {
        // Resetting the selection before removal keeps removed elements from staying selected in
        // the workspace.
        workspace.setSelectedItems(workspace.getSelectedDesignPanel().getDesignableComponent());

        for (ChartUIElement element : elements) {
            model.removeChartElement(element.getId());
        }
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
