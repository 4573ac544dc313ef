// Stand-in for the host platform's code editor factory: an editor for the expression language, with Ctrl+Space listing its functions.
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class CodeEditorFactory {
    private CodeEditorFactory() {
    }

    /** A code editor for expressions; Ctrl+Space shows the function factory's functions at the caret to insert one. */
    public static CodeEditor newExpressionLanguageEditor(FunctionFactory functions) {
        CodeEditor editor = new CodeEditor();
        ExpressionEditorContextMenu menu = ExpressionEditorContextMenu.createForCodeEditor(functions, editor, null);
        Component painter = editor.getPainter();
        if (painter instanceof JComponent p) {
            KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
            p.getInputMap(JComponent.WHEN_FOCUSED).put(key, "showFunctions");
            p.getActionMap().put("showFunctions", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int x = 0;
                    int y = 0;
                    if (p instanceof JTextComponent t) {
                        try {
                            Rectangle r = t.modelToView2D(t.getCaretPosition()).getBounds();
                            x = r.x;
                            y = r.y + r.height;
                        } catch (javax.swing.text.BadLocationException ex) {
                            y = p.getHeight();
                        }
                    }
                    menu.getFuncPopup().show(p, x, y);
                }
            });
        }
        return editor;
    }
}
