/*
 * Edits a parallel element's optional cancel condition, made of a checkbox that turns the
 * condition on and an expression-language editor for its text. setElement loads both values from a
 * chart element, and commitEdit writes both back. setElement must run before commitEdit, because
 * the element field is null until then. The class implements ParallelProperties so its property
 * constants can be used unqualified.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ParallelProperties;
import com.jidesoft.editor.CodeEditor;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class ParallelEditor extends ElementEditor implements ParallelProperties {
    private final JCheckBox enableCancelCondition;
    private final CodeEditor expressionEditor;

    private ChartUIElement element;

    public ParallelEditor(DesignerContext context) {
        super(new MigLayout("fill"));

        enableCancelCondition = new JCheckBox(BundleUtil.i18n("sfc.ParallelEditor.CancelCondition"));
        enableCancelCondition.setToolTipText(BundleUtil.i18n("sfc.ParallelEditor.CancelCondition.Tooltip"));
        enableCancelCondition.setFont(HeaderLabel.FONT);

        expressionEditor = CodeEditorFactory.newExpressionLanguageEditor(context.getExpressionFunctionFactory());
        // The editor starts disabled to match the unchecked box, before the enabler below links it
        // to the checkbox.
        expressionEditor.setEnabled(false);

        expressionEditor.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createCodeEditorEditActionHandler(expressionEditor)));

        add(enableCancelCondition, "wrap r");
        add(expressionEditor, "gapleft 2px, grow, push");

        EnablerItemListener.install(enableCancelCondition, false, new JComponent[]{expressionEditor});
    }

    public void setElement(ChartUIElement element) {
        this.element = element;

        // A missing enable flag reads as false, so the condition is off unless the element says
        // otherwise.
        enableCancelCondition.setSelected(element.getNonNull(EnableCancelCondition, false));
        expressionEditor.setText(element.getOrDefault(CancelCondition));
    }

    @Override
    public void commitEdit() {
        // Both values are written whatever the checkbox state, so the expression text stays on the
        // element while the condition is disabled.
        element.set(EnableCancelCondition, enableCancelCondition.isSelected());
        element.set(CancelCondition, expressionEditor.getText());
    }
}
