/*
 * Edits a begin step: besides the inherited name field, it shows one ExpressionParamTable bound to
 * the INPUTS property under a parameters header. setElement passes the element to both the base
 * class and the table, and commitEdit commits the base fields before the table. Because there is
 * only one pane, the table's edit-action handler is installed once as the permanent delegate. The
 * nested factory reuses one editor per chart model and reloads the element on every request.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.sfc.designer.api.AbstractStepEditor;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.elements.steps.begin.BeginStepProperties;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;

import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

public class BeginStepEditor extends AbstractStepEditor implements BeginStepProperties {

    private ExpressionParamTable paramTable;

    public BeginStepEditor(DesignerContext context, ChartUIModel model) {
        super(new MigLayout("fill"), model);
        paramTable = new ExpressionParamTable(context, INPUTS, "sfc.BeginEditor.Param", true);
        // Set once in the constructor and never cleared, so edit actions always reach the
        // parameter table.
        editActionHandler.setDelegate(paramTable.getEditActionHandler());

        add(HeaderLabel.forKey("sfc.BeginEditor.Params"), "wrap r");
        add(paramTable, "gapleft 2px, push, grow");

    }

    @Override
    public void setElement(ChartUIElement element) {
        super.setElement(element);
        paramTable.setElement(element);
    }

    @Override
    public void commitEdit() {
        super.commitEdit();
        paramTable.commit();
    }


    public static class BeginStepFactory implements StepConfigFactory {

        DesignerContext context;
        BeginStepEditor editor;

        public BeginStepFactory(DesignerContext context) {
            this.context = context;
        }

        @Override
        public ElementEditor createConfigUI(ChartUIModel model, ChartUIElement element) {
            // The cached editor is rebuilt only when the chart model instance changes.
            if (editor == null || editor.model != model) {
                editor = new BeginStepEditor(context, model);
            }
            editor.setElement(element);
            return editor;
        }

        @Override
        public void initPopupMenu(ChartUIModel model, ChartUIElement element, JPopupMenu menu) {

        }
    }

}
