/*
 * Asks the user for an expression in a modal dialog, evaluates it once when Ok is pressed and
 * returns the result from show. The panels and the editor are built once in the constructor and
 * reused on every call, while each show creates a new JDialog. show blocks while the modal dialog
 * is open. Ok and Cancel set newValue and dispose the dialog, which is what lets show return.
 * CANCEL_OPTION is the identity sentinel returned when no Ok succeeds.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SetValueDialog {
    /**
     * Callers must compare by identity, because a blank expression, or one the parser returns as
     * null, yields a real null result.
     */
    public static final Object CANCEL_OPTION = new Object();

    ClientContext context;
    private final ELParserHarness parser = new ELParserHarness();
    JLabel nameLabel;
    CodeEditor valueEditor;
    JPanel dialogPanel;
    JDialog dialog;
    /**
     * show resets this to CANCEL_OPTION before blocking, and only a successful Ok replaces it.
     */
    Object newValue;

    public SetValueDialog(ClientContext context) {
        this.context = context;
        init(context);
    }

    private void init(ClientContext context) {
        dialogPanel = new JPanel(new MigLayout("gap 5"));
        Font titleFont = new Font("Monospaced", Font.BOLD, 14);

        JPanel namePanel = new JPanel(new MigLayout());
        nameLabel = new JLabel();
        JLabel nameTitle = new JLabel("Name:");
        nameTitle.setFont(titleFont);
        namePanel.add(nameTitle);
        namePanel.add(nameLabel);
        dialogPanel.add(namePanel, "grow, wrap");

        JPanel valuePanel = new JPanel(new MigLayout());
        JLabel valueTitle = new JLabel("Value Expression");
        valueTitle.setFont(titleFont);
        valuePanel.add(valueTitle, "wrap");

        // Only the inner code editor is kept; show clears its text and Ok reads it.
        ExpressionEditor editor = new ExpressionEditor(context.getExpressionFunctionFactory());
        valueEditor = editor.getCodeEditor();

        valuePanel.add(editor, "gapleft 5px, grow, push");
        dialogPanel.add(valuePanel, "grow, push, wrap");

        JPanel buttons = new JPanel(new MigLayout("", "[grow]", "[grow]"));
        // okAction and cancelAction are already set here, since init runs from the constructor
        // body after all instance field initializers.
        buttons.add(new JButton(okAction));
        buttons.add(new JButton(cancelAction));
        dialogPanel.add(buttons, "center");

    }

    public Object show(Component parent, String name) {


        nameLabel.setText(name);
        valueEditor.setText("");

        // Closing the window or pressing Cancel leaves this sentinel in place, so show returns it.
        newValue = CANCEL_OPTION;
        dialog = createDialog(parent);
        // Blocks until the dialog is disposed, because the dialog is modal.
        dialog.setVisible(true);

        return newValue;
    }

    private JDialog createDialog(Component parent) {
        // The dialog has no owner window and is only positioned relative to parent.
        JDialog dialog = new JDialog(null, "Set Value", Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setSize(350, 275);
        dialog.setLocationRelativeTo(parent);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(dialogPanel);

        return dialog;
    }


    private Action okAction = new AbstractAction("Ok") {
        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                String text = valueEditor.getText();
                // A blank entry is accepted as an explicit null value rather than treated as a
                // cancel.
                if (StringUtils.isBlank(text)) {
                    newValue = null;
                } else {
                    // The parse context lends the client's function factory and returns no bound
                    // expression for any path.
                    Expression e = parser.parse(text, parseContext);
                    if (e != null) {
                        QualifiedValue val = e.execute();
                        // Non-good quality only warns, and the value is still taken and the dialog
                        // closed.
                        if (!val.getQuality().isGood()) {
                            ErrorUtil.showWarning(String.format("%s quality when parsing expression.", val.getQuality().getName()));
                        }
                        newValue = val.getValue();
                    } else {
                        newValue = null;
                    }
                }

                dialog.dispose();
            } catch (Exception error) {
                ErrorUtil.showError(error);
            }
        }
    };


    private Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            dialog.dispose();
        }
    };


    /**
     * Created per dialog instance and read lazily, so getFunctionFactory uses the context stored
     * by the constructor.
     */
    private ExpressionParseContext parseContext = new ExpressionParseContext() {
        public Expression createBoundExpression(String path) throws RuntimeException {
            return null;
        }

        public FunctionFactory getFunctionFactory() {
            return context.getExpressionFunctionFactory();
        }
    };
}
