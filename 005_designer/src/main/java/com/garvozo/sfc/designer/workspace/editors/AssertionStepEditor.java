/*
 * Edits an assertion step: a table of rules, each a parameter expression, a comparison operator
 * and a value expression, plus a choice between aborting and setting a named flag when an
 * assertion fails. A SlidingPane holds two panes. Pane 0 has the rule table and the failure
 * options, and pane 1 is a RuleEditor for a single rule. Double-click, Edit and Add slide to pane
 * 1, and the editor's Back action writes its fields into the rule and slides back. setElement
 * loads the shared rule collection and failure settings; commitEdit first flushes the open rule,
 * then writes everything back to the element. The nested factory reuses one editor per chart
 * model.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.SelectEnabledBindItemListener;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.sfc.designer.api.AbstractStepEditor;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.elements.steps.assertion.AssertionRule;
import com.garvozo.sfc.elements.steps.assertion.AssertionRuleCollection;
import com.garvozo.sfc.elements.steps.assertion.AssertionStepProperties;
import com.garvozo.sfc.elements.steps.assertion.FailureBehavior;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class AssertionStepEditor extends AbstractStepEditor {

    final DesignerContext context;
    private JTable assertions;
    private SlidingPane slider;
    /**
     * Set in setElement and shared by reference: the table model, the Add/Delete actions and
     * RuleEditor all change this same collection object, and commitEdit stores it on the element.
     * The Edit, Add and Delete actions dereference it without a null check, so setElement must run
     * before they are used.
     */
    private AssertionRuleCollection rules;
    private RuleEditor editor;
    private JRadioButton onFailAbort;
    private JRadioButton onFailFlag;
    private JTextField failFlag;

    public AssertionStepEditor(DesignerContext context, ChartUIModel chartModel) {
        super(new BorderLayout(), chartModel);
        this.context = context;
        name.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(
                createJTextComponentEditActionHandler(name)));

        assertions = new JTable();
        assertions.addMouseListener(new MouseAdapterEx() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The rules null check covers double-clicks before any element is loaded. The view
                // row is used directly as the collection index, which matches because the table
                // gets no sorter or filter here.
                if (e.getClickCount() == 2 && assertions.getSelectedRow() >= 0 && rules != null) {
                    edit(rules.get(assertions.getSelectedRow()));
                }
            }
        });

        JPanel rulePane = new JPanel(new MigLayout("ins 0"));
        rulePane.add(HeaderLabel.forKey("sfc.AssertionEditor.Assertions"), "wrap r");
        // spany 3 lets the table span the three button rows beside it, and pushy with ay 0% on the
        // last button keeps the buttons packed at the top while the table takes the remaining
        // height.
        rulePane.add(new JScrollPane(assertions), "gapleft 2px, pushx, grow, spany 3");
        rulePane.add(newButton(add), "wrap 2");
        rulePane.add(newButton(edit), "wrap 2");
        rulePane.add(newButton(delete), "pushy, ay 0%");

        JPanel mainPanel = new JPanel(new MigLayout("fill"));
        mainPanel.add(HeaderLabel.forKey("words.name"), "wrap r");
        mainPanel.add(nameValidator, "gapleft 2px, pushx, growx, gapright 8px, wrap u");

        mainPanel.add(rulePane, "push, grow, wrap");

        JPanel onFailPanel = new JPanel(new MigLayout());
        onFailAbort = new JRadioButton(BundleUtil.i18n("sfc.AssertionEditor.OnFailAbort"));
        onFailAbort.setToolTipText(BundleUtil.i18n("sfc.AssertionEditor.OnFailAbort.Tooltip"));
        onFailFlag = new JRadioButton(BundleUtil.i18n("sfc.AssertionEditor.OnFailFlag"));
        onFailFlag.setToolTipText(BundleUtil.i18n("sfc.AssertionEditor.OnFailFlag.Tooltip"));

        // Grouping makes the two options mutually exclusive, and setElement always selects one of
        // them, so commitEdit's isSelected test always maps to exactly one FailureBehavior.
        ButtonGroup bg = new ButtonGroup();
        bg.add(onFailAbort);
        bg.add(onFailFlag);

        failFlag = new JTextField();

        failFlag.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(
                createJTextComponentEditActionHandler(failFlag)));

        onFailFlag.addItemListener(new SelectEnabledBindItemListener(new Component[]{failFlag}));

        onFailPanel.add(onFailAbort);
        onFailPanel.add(onFailFlag);
        onFailPanel.add(failFlag, "growx,pushx, wrap");

        mainPanel.add(HeaderLabel.forKey("sfc.AssertionEditor.OnFail"), "wrap r");
        mainPanel.add(onFailPanel, "pushx, growx, gapright 8px, wrap");

        editor = new RuleEditor();

        slider = new SlidingPane();
        slider.add(mainPanel);
        slider.add(editor);

        slider.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Routes edit actions by visible pane: the rule editor's own handler while pane 1
                // shows, and no delegate while pane 0 shows.
                if ("selectedPane".equals(evt.getPropertyName())) {
                    int selectedPane = (int)evt.getNewValue();
                    if (0 == selectedPane) {
                        // Clearing the delegate stops edit actions from reaching the rule editor's
                        // text fields once that pane is hidden.
                        editActionHandler.setDelegate(null);
                    }
                    else if (1 == selectedPane) {
                        editActionHandler.setDelegate(editor.getEditActionHandler());

                    }
                }
            }
        });
        add(slider, BorderLayout.CENTER);
    }

    /**
     * Produces an icon-only button: the action's label moves into the tooltip before the text is
     * cleared, so the image supplied to the action is all that shows.
     */
    private JButton newButton(Action action) {
        JideButton button = new JideButton(action);
        button.setToolTipText(button.getText());
        button.setText("");

        return button;
    }

    @Override
    public void setElement(ChartUIElement element) {
        super.setElement(element);

        // A missing rules property yields a fresh empty collection, so rules is never null after
        // this call. The new table model wraps that same instance rather than a copy.
        rules = (AssertionRuleCollection) element.getOrElse(AssertionStepProperties.ASSERTION_RULES, new AssertionRuleCollection());
        assertions.setModel(new AssertionRuleTableModel(rules));

        // Only SetFlag selects the flag option and loads the flag text. Every other value,
        // including whatever getOrDefault returns when the property is absent, selects Abort.
        if (element.getOrDefault(AssertionStepProperties.FAILURE_BEHAVIOR) == FailureBehavior.SetFlag) {
            onFailFlag.setSelected(true);
            failFlag.setText((String)element.getOrElse(AssertionStepProperties.FAILURE_FLAG, ""));
        } else {
            onFailAbort.setSelected(true);
        }

        // Each newly loaded element opens on the rule table, even if the rule editor was showing
        // for the previous one.
        slider.setSelectedPane(0);
    }

    /**
     * A null rule is ignored and the pane does not change. Otherwise the rule's values are copied
     * into the RuleEditor fields before sliding to pane 1.
     */
    private void edit(AssertionRule rule) {

        if (rule != null) {
            editor.edit(rule);
            slider.setSelectedPane(1);
        }

    }

    @Override
    public void commitEdit() {
        super.commitEdit();
        // The RuleEditor is flushed first, so a rule still open in pane 1 gets its typed values
        // before the collection is stored.
        editor.commit();
        // No rules are left unset, as a step read without rules has them.
        element.remove(AssertionStepProperties.ASSERTION_RULES);
        // For example, after the last rule is deleted the property stays removed rather than being
        // stored as an empty collection.
        if (!rules.isEmpty()) {
            element.set(AssertionStepProperties.ASSERTION_RULES, rules);
        }
        // Abort writes only the behavior and leaves any FAILURE_FLAG already on the element
        // untouched. SetFlag stores the text as typed, which may be empty.
        if (onFailAbort.isSelected()) {
            element.set(AssertionStepProperties.FAILURE_BEHAVIOR, FailureBehavior.Abort);
        } else {
            element.set(AssertionStepProperties.FAILURE_BEHAVIOR, FailureBehavior.SetFlag);
            element.set(AssertionStepProperties.FAILURE_FLAG, failFlag.getText());
        }
    }

    /**
     * Does the same as a double-click on a row, but it has no rules null check.
     */
    private Action edit = new AbstractAction(BundleUtil.i18n("words.edit"), img("pencil.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (assertions.getSelectedRow() >= 0) {
                edit(rules.get(assertions.getSelectedRow()));
            }
        }
    };

    /**
     * Appends a blank rule and opens it at once. The new row appears in the table only after the
     * Back action fires fireTableDataChanged.
     */
    private Action add = new AbstractAction(BundleUtil.i18n("words.add"), img("plus.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            AssertionRule newRule = new AssertionRule();
            rules.add(newRule);
            edit(newRule);
        }
    };

    private Action delete = new AbstractAction(BundleUtil.i18n("words.delete"), img("trash.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = assertions.getSelectedRow();
            // Removes the rule only when a row is selected and showConfirm returns exactly
            // Boolean.TRUE; a dismissed or negative answer leaves the rules untouched.
            if (index >= 0 && Boolean.TRUE.equals(ErrorUtil.showConfirm(BundleUtil.i18n("phrase.AreYouSure"), BundleUtil.i18n("words.confirm")))) {
                rules.remove(index);
                // A new model replaces the old one, so the table re-reads the shortened
                // collection.
                assertions.setModel(new AssertionRuleTableModel(rules));

            }
        }
    };



    /**
     * A read-only view onto the live rule collection. Each row is read from the collection at
     * display time, so changes show after a data-changed event or a new model.
     */
    protected class AssertionRuleTableModel extends AbstractTableModel {

        AssertionRuleCollection rules;

        public AssertionRuleTableModel(AssertionRuleCollection rules) {
            this.rules = rules;
        }

        @Override
        public int getRowCount() {
            // A null collection gives an empty table instead of failing.
            return rules == null ? 0 : rules.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            AssertionRule rule = rules.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return rule.getParameterExpression();
                case 1:
                    return rule.getOperator();
                case 2:
                    return rule.getValueExpression();
            }
            // Column indices outside 0 to 2 yield null; getColumnCount limits the table to those
            // three.
            return null;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0: return BundleUtil.i18n("sfc.AssertionEditor.Parameter");
                case 1: return BundleUtil.i18n("sfc.AssertionEditor.Operator");
                case 2: return BundleUtil.i18n("sfc.AssertionEditor.Value");
            }
            return "Unknown";
        }
    }

    /**
     * Edits one rule through a working copy held in its fields. Nothing is written to the rule
     * until commit, so typing alone never changes the collection. It keeps its own delegating
     * edit-action handler, which the outer slider listener installs while this pane is shown.
     */
    protected class RuleEditor extends JPanel {

        AssertionRule current;
        JTextField parameter;
        JTextField value;
        JComboBox op;
        private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

        public RuleEditor() {
            super(new MigLayout(""));
            LinkButton done = new LinkButton(backAction);
            add(done, "wrap");

            add(HeaderLabel.forKey("sfc.AssertionEditor.Parameter"), "wrap");
            parameter = new JTextField();
            // The three-argument form passes this panel and its own handler, so focus in these
            // fields retargets the RuleEditor's delegate rather than the outer editor's.
            parameter.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(
                            this,
                            editActionHandler,
                            createJTextComponentEditActionHandler(parameter)));

            add(parameter, "growx, pushx, wrap");

            add(HeaderLabel.forKey("sfc.AssertionEditor.Operator"), "wrap");
            // The combo items are the ComparisonOperator values, which is what lets commit cast
            // the selection back to ComparisonOperator.
            op = new JComboBox(ComparisonOperator.values());
            add(op, "pushx, wrap");

            add(HeaderLabel.forKey("sfc.AssertionEditor.Value"), "wrap");
            value = new JTextField();
            value.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(
                    this,
                    editActionHandler,
                    createJTextComponentEditActionHandler(value)));
            add(value, "growx, pushx, wrap");

        }


        /**
         * A null rule clears current but leaves the fields showing the previous rule's text, and
         * commit then writes nothing.
         */
        public void edit(AssertionRule rule) {
            current = rule;
            if (current != null) {
                parameter.setText(rule.getParameterExpression());
                op.setSelectedItem(rule.getOperator());
                value.setText(rule.getValueExpression());
            }

        }

        public void commit() {
            if (current != null) {
                current.setParameterExpression(parameter.getText());
                current.setOperator((ComparisonOperator) op.getSelectedItem());
                current.setValueExpression(value.getText());
            }
        }

        /**
         * Commits before refreshing, so the table shows the new values, then returns to pane 0.
         * The cast relies on setElement having installed an AssertionRuleTableModel.
         */
        private Action backAction = new AbstractAction(BundleUtil.i18n("words.back"),
                ElementEditor.img("chevron-left.png")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                commit();
                ((AssertionRuleTableModel)assertions.getModel()).fireTableDataChanged();
                slider.setSelectedPane(0);
            }
        };

        private EditActionHandler getEditActionHandler() {
            return editActionHandler;
        }

    }


    /**
     * Keeps one cached editor and builds a new one only on first use or when asked for a different
     * chart model, compared by identity. Every call reloads the given element into the editor.
     */
    public static class AssertionStepFactory implements StepConfigFactory {

        private final DesignerContext context;
        AssertionStepEditor editor;

        public AssertionStepFactory(DesignerContext context) {
            this.context = context;
        }

        @Override
        public ElementEditor createConfigUI(ChartUIModel model, ChartUIElement element) {
            if (editor == null || editor.model != model)
                editor = new AssertionStepEditor(context, model);
            editor.setElement(element);

            return editor;
        }

        @Override
        public void initPopupMenu(ChartUIModel model, ChartUIElement element, JPopupMenu menu) {

        }
    }





}
