// Stand-in for the host platform's expression editor menu: cut/copy/paste, extra actions, and the operators and functions of the expression language to insert.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.jidesoft.editor.CodeEditor;

import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Inserting replaces the editor's selection: an operator with spaces around it, a function as "name(". */
public class ExpressionEditorContextMenu extends JPopupMenu {
    private static final String[][] OPERATORS = {
        {"+", "Add"}, {"-", "Subtract"}, {"*", "Multiply"}, {"/", "Divide"}, {"%", "Modulo"},
        {"=", "Equal"}, {"!=", "Not equal"}, {"<", "Less than"}, {"<=", "Less or equal"}, {">", "Greater than"},
        {">=", "Greater or equal"}, {"&&", "And"}, {"||", "Or"}, {"!", "Not"}};

    private final FunctionFactory functions;
    private final CodeEditor editor;
    private final JPopupMenu opPopup = new JPopupMenu();
    private final JPopupMenu funcPopup = new JPopupMenu();

    private ExpressionEditorContextMenu(FunctionFactory functions, CodeEditor editor, Action[] extraActions) {
        this.functions = functions;
        this.editor = editor;
        add(item("Cut", editor::cut));
        add(item("Copy", editor::copy));
        add(item("Paste", editor::paste));
        add(item("Select All", editor::selectAll));
        if (extraActions != null && extraActions.length > 0) {
            addSeparator();
            for (Action a : extraActions) {
                add(a);
            }
        }
        addSeparator();
        JMenu ops = new JMenu("Operators");
        JMenu funcs = new JMenu("Functions");
        fillOperators(ops.getPopupMenu());
        fillOperators(opPopup);
        fillFunctions(funcs.getPopupMenu());
        fillFunctions(funcPopup);
        add(ops);
        add(funcs);
    }

    public static ExpressionEditorContextMenu createForCodeEditor(FunctionFactory functions, CodeEditor editor,
                                                                  Action[] extraActions) {
        return new ExpressionEditorContextMenu(functions, editor, extraActions);
    }

    /** The operators alone. */
    public JPopupMenu getOpPopup() {
        return opPopup;
    }

    /** The functions alone, a sub-menu per category. */
    public JPopupMenu getFuncPopup() {
        return funcPopup;
    }

    private JMenuItem item(String text, Runnable r) {
        JMenuItem i = new JMenuItem(text);
        i.addActionListener(e -> r.run());
        return i;
    }

    private void insert(String text) {
        editor.requestFocus();
        editor.replaceSelection(text);
    }

    private void fillOperators(JPopupMenu menu) {
        for (String[] op : OPERATORS) {
            JMenuItem i = item(op[0] + "   " + op[1], () -> insert(op[0].equals("!") ? "!" : " " + op[0] + " "));
            menu.add(i);
        }
    }

    private void fillFunctions(JPopupMenu menu) {
        for (String category : new TreeSet<>(functions.getCategories())) {
            JMenu sub = new JMenu(category);
            for (String name : new TreeSet<>(functions.getFunctionsInCategory(category))) {
                JMenuItem i = item(name, () -> insert(name + "("));
                Function f = functions.getFunction(name);
                if (f != null) {
                    i.setToolTipText(name + "(" + f.getArgDocString() + ")");
                }
                sub.add(i);
            }
            menu.add(sub);
        }
    }
}
