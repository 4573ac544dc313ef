/*
 * Configures an enclosing step: its name, the chart it runs, an execution mode, passed parameters
 * and return parameters, stacked in a split pane. setElement loads these from a ChartUIElement and
 * commitEdit writes them back. The chart path is also written as soon as the combo box fires an
 * action. Two property listeners point the shared edit-action handler at whichever parameter table
 * is editing a cell and clear it when editing ends. The nested factory keeps one editor per model
 * and reuses it for each element.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.JTableEditActionHandler;
import com.garvozo.sfc.designer.api.AbstractStepEditor;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.elements.steps.enclosing.EnclosingStepProperties;
import com.garvozo.sfc.elements.steps.enclosing.ExecutionMode;
import com.garvozo.sfc.elements.steps.enclosing.ReturnParam;
import com.garvozo.sfc.elements.steps.enclosing.ReturnParamCollection;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class EnclosingStepEditor extends AbstractStepEditor implements EnclosingStepProperties {
	/**
	 * The bound property name JTable uses when its cell editor is set or removed, which happens
	 * when cell editing starts and stops.
	 */
	private static final String TABLE_CELL_EDITOR_PROPERTY = "tableCellEditor";

    private final DesignerContext context;

    private ChartPathComboBox chartPath;
    private ReturnParamTable returnParamTable;
    private ExpressionParamTable passedParamTable;
    private JRadioButton runUntilCompletion;
    private JRadioButton runUntilStopped;
    /**
     * Wraps the return-parameter JTable; it becomes the edit delegate only while that table is
     * editing.
     */
    private JTableEditActionHandler tableEditActionHandler = null;

    public EnclosingStepEditor(DesignerContext context, ChartUIModel model) {
        super(new MigLayout("fill"), model);
        this.context = context;

        name.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(name)));

        chartPath = new ChartPathComboBox();
        // Fires on user selection and also on setSelectedItem calls, writing the chosen path
        // straight to the current element.
        chartPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                element.set(CHART_PATH, chartPath.getSelectedChartPath());
            }
        });

        runUntilCompletion = new JRadioButton(BundleUtil.i18n("sfc.EnclosingEditor.RunUntilCompletion"));
        runUntilCompletion.setToolTipText(BundleUtil.i18n("sfc.EnclosingEditor.RunUntilCompletion.Tooltip"));

        runUntilStopped = new JRadioButton(BundleUtil.i18n("sfc.EnclosingEditor.RunUntilStopped"));
        runUntilStopped.setToolTipText(BundleUtil.i18n("sfc.EnclosingEditor.RunUntilStopped.Tooltip"));

        // The group allows at most one selection; if neither button is selected, commitEdit treats
        // that as RunUntilStopped.
        ButtonGroup bg = new ButtonGroup();
        bg.add(runUntilCompletion);
        bg.add(runUntilStopped);

        passedParamTable = new ExpressionParamTable(context, PASSED_PARAMS, "sfc.EnclosingEditor.PassedParam", false);
        // The passed-parameter table reports cell editing through a Boolean "childEditing"
        // property, which the listener below reads.
        passedParamTable.addPropertyChangeListener("childEditing", createPassedParamsTableCellEditorPropertyChangeListener());
        returnParamTable = new ReturnParamTable();
        tableEditActionHandler = new JTableEditActionHandler(returnParamTable.getTable());
		returnParamTable.getTable().addPropertyChangeListener(TABLE_CELL_EDITOR_PROPERTY, createReturnParamsTableCellEditorPropChangeListener());

        JPanel top = new JPanel(new MigLayout("fill, ins 0", "[]20px[]"));
        top.add(HeaderLabel.forKey("words.name"));
        top.add(HeaderLabel.forKey("sfc.EnclosingEditor.ChartPath"), "wrap r");

        top.add(nameValidator, "gapleft 2px, pushx, growx");
        top.add(chartPath, "gapleft 2px, pushx, growx, wrap u");
        top.add(HeaderLabel.forKey("sfc.EnclosingEditor.ExecutionMode"), "wrap r");
        top.add(runUntilCompletion, "gapleft 2px, spanx 2, split");
        top.add(runUntilStopped);

        JideSplitPane split = new JideSplitPane(0);
        split.addPane(top);
        split.addPane(wrapHeader(passedParamTable, "sfc.EnclosingEditor.PassedParams"));
        split.addPane(wrapHeader(returnParamTable, "sfc.EnclosingEditor.ReturnParams"));

        add(split, "push, grow");
    }

	private PassedParamsTableCellEditorPropChangeListener createPassedParamsTableCellEditorPropertyChangeListener() {
		return new PassedParamsTableCellEditorPropChangeListener();
	}

	private ReturnParamsTableCellEditorPropChangeListener createReturnParamsTableCellEditorPropChangeListener() {
		return new ReturnParamsTableCellEditorPropChangeListener();
	}

	private JPanel wrapHeader(JComponent c, String headerKey) {
        JPanel p = new JPanel(new MigLayout("fill, ins 0"));
        p.add(HeaderLabel.forKey(headerKey), "wrap r");
        p.add(c, "gapleft 2px, push, grow");

        return p;
    }

    @Override
    public void setElement(ChartUIElement element) {
        super.setElement(element);
        // The root is rebuilt for the current project on every setElement before the stored path
        // is selected.
        chartPath.initRoot(context.getProject());
        chartPath.setSelectedItem(element.getOrDefault(CHART_PATH));
        // Each button is selected only if the stored mode equals its constant exactly.
        runUntilCompletion.setSelected(element.getOrDefault(EXECUTION_MODE) == ExecutionMode.RunUntilCompletion);
        runUntilStopped.setSelected(element.getOrDefault(EXECUTION_MODE) == ExecutionMode.RunUntilStopped);
        passedParamTable.setElement(element);

        // A fresh empty collection stands in when the element has none, so the table, onAdd and
        // onDelete never see null.
        ReturnParamCollection returnParams = element.getOrElse(RETURN_PARAMS, new ReturnParamCollection());
        returnParamTable.setCollection(returnParams);
    }

    @Override
    public void commitEdit() {
        super.commitEdit();
        element.set(CHART_PATH, chartPath.getSelectedChartPath());
        // Passed parameters are committed by their own table.
        passedParamTable.commit();
        // No return params are left unset, as a step read without them has them.
        element.remove(RETURN_PARAMS);
        // An empty table leaves the key removed. Example: after every row is deleted, the element
        // has no RETURN_PARAMS entry at all.
        if (!returnParamTable.getCollection().isEmpty()) {
            element.set(RETURN_PARAMS, returnParamTable.getCollection());
        }

        // Only RunUntilCompletion needs an explicit selection; every other state saves
        // RunUntilStopped.
        if (runUntilCompletion.isSelected()) {
            element.set(EXECUTION_MODE, ExecutionMode.RunUntilCompletion);
        } else {
            element.set(EXECUTION_MODE, ExecutionMode.RunUntilStopped);
        }
    }

    /**
     * A CRUD table over the shared ReturnParamCollection. Add and delete change the collection and
     * then refresh the table. Values are changed only by inline cell editing, since canEdit is
     * false and onEdit does nothing.
     */
    private class ReturnParamTable extends AbstractCRUDTable<ReturnParam> {

        ReturnParamCollection collection;

        public ReturnParamTable() {
            super(false);
            initialize(false);
            setMinimumSize(new Dimension(100, 50));
            // Rows are deleted without asking for confirmation.
            requireConfirmOnDelete = false;

            // This JTable client property stops cell editing when focus leaves, so a typed value
            // reaches onCellEdited before commitEdit reads the collection.
            table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        }

        public void setCollection(ReturnParamCollection collection) {
            this.collection = collection;
            update();
        }

        public ReturnParamCollection getCollection() {
            return collection;
        }

        @Override
        protected String getNoun() {
            return BundleUtil.i18n("sfc.EnclosingEditor.ReturnParam");
        }

        @Override
        protected void initColumns(List<Column> columns) {
            // Both columns edit the ReturnParam object in place, so a cell change updates the
            // collection at once.
            columns.add(new Column<ReturnParam, String>(String.class, "sfc.EnclosingEditor.EnclosedName") {
                @Override
                public String getValue(ReturnParam entry) {
                    return entry.getEnclosedName();
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                @Override
                public void onCellEdited(ReturnParam item, String value) {
                    item.setEnclosedName(value);
                }
            });

            columns.add(new Column<ReturnParam, String>(String.class, "sfc.EnclosingEditor.LocalName") {
                @Override
                public String getValue(ReturnParam entry) {
                    return entry.getLocalName();
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                @Override
                public void onCellEdited(ReturnParam item, String value) {
                    item.setLocalName(value);
                }
            });
        }

        @Override
        protected void onAdd() {
            // Appends a ReturnParam with its default fields, which the user then fills in through
            // the cells.
            collection.add(new ReturnParam());
            update();
        }

        @Override
        protected boolean canEdit() {
            return false;
        }

        @Override
        protected void onEdit(List<ReturnParam> toEdit) {
        }

        @Override
        protected void onDelete(List<ReturnParam> toDelete) {
            collection.removeAll(toDelete);
            update();
        }

        @Override
        protected Collection<ReturnParam> items() throws Exception {
            return collection;
        }
    }

    /**
     * Caches one editor and rebuilds it only when the model differs by reference; otherwise the
     * same editor is reloaded with the new element.
     */
    public static class EnclosingStepFactory implements StepConfigFactory {

        DesignerContext context;
        EnclosingStepEditor editor;

        public EnclosingStepFactory(DesignerContext context) {
            this.context = context;
        }

        @Override
        public ElementEditor createConfigUI(ChartUIModel model, ChartUIElement element) {
            if (editor == null || editor.model != model) {
                editor = new EnclosingStepEditor(context, model);
            }

            editor.setElement(element);
            return editor;
        }

        @Override
        public void initPopupMenu(ChartUIModel model, ChartUIElement step, JPopupMenu menu) {
        }
    }

    /**
     * While the return table is editing, edits go to its handler. When editing stops, the delegate
     * is cleared only if it is still this table's handler, so a delegate set by something else is
     * kept.
     */
    private class ReturnParamsTableCellEditorPropChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if(returnParamTable.getTable().isEditing()) {
				editActionHandler.setDelegate(tableEditActionHandler);
			} else if(editActionHandler.getDelegate() == tableEditActionHandler){
				editActionHandler.setDelegate(null);
			}
		}
	}

	/**
	 * Same rule for the passed-parameter table, keyed on a Boolean TRUE new value; any other value
	 * counts as not editing.
	 */
	private class PassedParamsTableCellEditorPropChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if(Boolean.TRUE.equals(evt.getNewValue())) {
				editActionHandler.setDelegate(passedParamTable.getEditActionHandler());
			} else if(editActionHandler.getDelegate() == passedParamTable.getEditActionHandler()){
				editActionHandler.setDelegate(null);
			}
		}
	}
}
