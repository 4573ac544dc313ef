// Stand-in for the host platform's expression editor panel: an expression code editor with operator and function buttons.
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ExpressionEditor extends JPanel {
    private final CodeEditor editor;

    public ExpressionEditor(FunctionFactory functions) {
        super(new BorderLayout());
        editor = CodeEditorFactory.newExpressionLanguageEditor(functions);
        ExpressionEditorContextMenu menu = ExpressionEditorContextMenu.createForCodeEditor(functions, editor, null);
        JButton ops = new JButton("Operators");
        ops.addActionListener(e -> menu.getOpPopup().show(ops, 0, ops.getHeight()));
        JButton funcs = new JButton("Functions");
        funcs.addActionListener(e -> menu.getFuncPopup().show(funcs, 0, funcs.getHeight()));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        buttons.add(ops);
        buttons.add(funcs);
        add(buttons, BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);
    }

    public CodeEditor getCodeEditor() {
        return editor;
    }
}
