/*
 * Collects name/value parameters for a chart in a two-column table and starts that chart through
 * the workspace RPC when Run is pressed. withParameters fills the table by evaluating each
 * parameter's expression once, and startAt adds or updates a "__startElement" row holding the
 * chosen element's id. The path shown in pathLabel is the chart path that Run sends. Values are
 * changed only through SetValueDialog, opened by double-clicking the value column. Closing, by Run
 * or Cancel, swaps in an empty model, so parameters never carry over to the next opening.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.sfc.elements.steps.ExpressionParam;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CustomRunDialog extends LazyFrame {

    SfcWorkspace workspace;
    private JTable table;
    private DefaultTableModel tableModel;
    private JLabel pathLabel = new JLabel();
    private SetValueDialog setValueDialog;
    private final ELParserHarness parser = new ELParserHarness();

    public CustomRunDialog(SfcWorkspace workspace) {
        super(BundleUtil.i18n("sfc.CustomRun.Title"));
        this.workspace = workspace;
        tableModel = new ParamTableModel();
        table = new JTable(tableModel);
        // Fixed column order keeps view indices equal to model indices, which setStartingElement,
        // getParameters and the double-click check (col == 1) rely on.
        table.getTableHeader().setReorderingAllowed(false);
    }

    protected void lazyInit() {
        table.addMouseListener(editValueListener);
        // editValueListener uses setValueDialog, so the dialog must exist before the first
        // double-click can reach the table.
        setValueDialog = new SetValueDialog(workspace.getContext());

        JPanel panel = new JPanel(new MigLayout("w 500, h 300"));

        Font titleFont = new Font(Font.MONOSPACED, Font.BOLD, 12);
        JPanel path = new JPanel();
        JLabel pathTitle = new JLabel("Chart Path:");
        pathTitle.setFont(titleFont);

        path.add(pathTitle, "gapleft 5px");
        path.add(pathLabel);
        panel.add(path, "gapleft 5px, gapbottom 5px, wrap");

        JLabel scopeTitle = new JLabel("Chart Scope");
        scopeTitle.setFont(titleFont);

        panel.add(scopeTitle, "gapleft 10px, wrap");

        JPanel props = new JPanel(new MigLayout());
        props.add(new JScrollPane(table), "grow, push");

        JToolBar tBar = new DefaultToolBar(JToolBar.VERTICAL);
        tBar.setRollover(true);
        tBar.setFloatable(false);
        tBar.add(new JButton(addRowAction));
        tBar.add(new JButton(removeRowAction));

        props.add(tBar, "top");
        panel.add(props, "gapleft 10px, push, grow, wrap");

        JPanel buttons = new JPanel(new MigLayout("", "[grow]", "[grow]"));
        buttons.add(new JButton(runAction));
        buttons.add(new JButton(cancelAction));

        panel.add(buttons, "center");
        add(panel);
    }

    protected Component getCenteringParent() {
        return workspace.getContext().getFrame();
    }

    public void withParameters(ExpressionParamCollection params) {
        // Assigning the field inside the call keeps tableModel and the table's displayed model the
        // same object, so the add, remove and start-element code edits what is shown.
        table.setModel(tableModel = new ParamTableModel(params));
    }

    public void startAt(String chartPath, ChartUIElement element) {
        setStartingElement(element.getId());
        pathLabel.setText(chartPath);
    }

    public void open(String chartPath) {
        pathLabel.setText(chartPath);
        super.open();
    }

    /**
     * Overwrites the value of the first row named "__startElement", or appends one if none exists,
     * so repeated calls never add a second start row.
     */
    private void setStartingElement(UUID id) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if ("__startElement".equals(table.getValueAt(row, 0))) {
                table.setValueAt(id, row, 1);
                return;
            }
        }
        tableModel.addRow(new Object[]{"__startElement", id});
    }

    private void clear() {
        table.setModel(tableModel = new ParamTableModel());
    }

    private AbstractAction runAction = new AbstractAction("Run") {
        public void actionPerformed(ActionEvent e) {
            try {
                workspace.getRpc().startChart(
                    workspace.getContext().getProject().getName(),
                    pathLabel.getText(),
                    CustomRunDialog.this.getParameters(table)
                );
            }
            catch (Exception exception) {
                ErrorUtil.showError(exception);
            }

            // Runs whether or not startChart threw, so the frame closes and the table is cleared
            // even after an error is shown.
            close();
        }
    };

    /**
     * Rows whose name is null, empty or whitespace are skipped. With duplicate names the later row
     * wins, because put overwrites: rows ("a",1), ("",2), ("a",3) give {a=3}.
     */
    private Map<String, Object> getParameters(JTable table) {
        Map<String, Object> params = Maps.newHashMap();
        for (int row = 0; row < table.getRowCount(); row++) {
            String key = (String) table.getValueAt(row, 0);
            if (StringUtils.isNotBlank(key)) {
                params.put(key, table.getValueAt(row, 1));
            }
        }
        return params;
    }

    public void close() {
        super.close();
        // Clearing after closing discards the edited parameters, so withParameters must be called
        // again before the next run to restore them.
        clear();
    }

    private AbstractAction cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            close();
        }
    };

    private AbstractAction addRowAction = new AbstractAction(null, ClientIconUtil.getIcon("add2")) {
        public void actionPerformed(ActionEvent e) {
            // The value starts as an empty string; the user renames the row and sets its value by
            // double-click.
            tableModel.addRow(new Object[]{"new-param", ""});
        }
    };

    private AbstractAction removeRowAction = new AbstractAction(null, ClientIconUtil.getIcon("delete2")) {
        public void actionPerformed(ActionEvent e) {
            int row = table.getSelectedRow();
            // getSelectedRow gives -1 when nothing is selected. No row sorter is installed here,
            // so the view row is also the model row.
            if (row != -1) {
                tableModel.removeRow(row);
            }
        }
    };

    private MouseAdapter editValueListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                int x = e.getX();
                int y = e.getY();
                int col = table.columnAtPoint(new Point(x, y));
                if (col == 1) {
                    int row = table.rowAtPoint(new Point(x, y));
                    // rowAtPoint gives -1 for a click below the last row.
                    if (row != -1) {

                        // Values are edited through the dialog, titled with the parameter name
                        Object newValue = setValueDialog.show(CustomRunDialog.this, String.valueOf(tableModel.getValueAt(row, 0)));
                        // Compared by identity with the sentinel, so any other result, including
                        // null, is written into the cell.
                        if (newValue != SetValueDialog.CANCEL_OPTION) {
                            tableModel.setValueAt(newValue, row, col);
                        }
                    }
                }
            }
        }
    };

    private class ParamTableModel extends DefaultTableModel {
        ParamTableModel() {
            super(new Object[]{"Name", "Value"}, 0);
        }

        public ParamTableModel(ExpressionParamCollection params) {
            this();
            // A null collection leaves the table empty with just its two headers.
            if (params != null) {
                for (ExpressionParam param : params) {
                    try {
                        Object paramVal = parseParameter(param.getExpression());
                        addRow(new Object[]{param.getName(), paramVal});
                    }
                    catch (Exception error) {
                        ErrorUtil.showError(error);
                        // The first expression that fails stops loading: rows added before it stay
                        // and all later parameters are skipped.
                        return;
                    }
                }
            }
        }

        public boolean isCellEditable(int row, int column) {
            // Only the name column is editable in place; values change only through the
            // double-click dialog.
            return column != 1;
        }
    }

    /**
     * Expressions are parsed without tag bindings, since bound expressions yield null. Functions
     * come from the designer's expression function factory.
     */
    private ExpressionParseContext parseContext = new ExpressionParseContext() {

        public Expression createBoundExpression(String path) throws RuntimeException {
            return null;
        }

        public FunctionFactory getFunctionFactory() {
            return workspace.getContext().getExpressionFunctionFactory();
        }
    };

    /**
     * Each expression is evaluated once, when the table is filled, not when the chart is run. A
     * null parse result gives a null value. A value whose quality is not good still becomes the
     * cell value after a warning naming that quality.
     */
    private Object parseParameter(String text) throws Exception {
        Expression e = parser.parse(text, parseContext);
        Object theValue;
        if (e != null) {
            QualifiedValue val = e.execute();
            if (!val.getQuality().isGood())
                ErrorUtil.showWarning(String.format("%s quality when parsing expression.", val.getQuality().getName()));
            theValue = val.getValue();
        } else {
            theValue = null;
        }
        return theValue;
    }
}
