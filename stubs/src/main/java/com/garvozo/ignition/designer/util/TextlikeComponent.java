// Stand-in for the host platform's common face of text fields and code editors, for actions that insert text (e.g. a tag path).
package com.garvozo.ignition.designer.util;

import com.jidesoft.editor.CodeEditor;

import java.awt.Component;

import javax.swing.text.JTextComponent;

public interface TextlikeComponent {
    String getText();

    void setText(String text);

    String getSelectedText();

    /** Replaces the selection (or inserts at the caret when nothing is selected). */
    void replaceSelection(String text);

    Component getComponent();

    static TextlikeComponent of(CodeEditor editor) {
        return new TextlikeComponent() {
            @Override
            public String getText() {
                return editor.getText();
            }

            @Override
            public void setText(String text) {
                editor.setText(text);
            }

            @Override
            public String getSelectedText() {
                return editor.getSelectedText();
            }

            @Override
            public void replaceSelection(String text) {
                editor.replaceSelection(text);
            }

            @Override
            public Component getComponent() {
                return editor;
            }
        };
    }

    static TextlikeComponent of(JTextComponent field) {
        return new TextlikeComponent() {
            @Override
            public String getText() {
                return field.getText();
            }

            @Override
            public void setText(String text) {
                field.setText(text);
            }

            @Override
            public String getSelectedText() {
                return field.getSelectedText();
            }

            @Override
            public void replaceSelection(String text) {
                field.replaceSelection(text);
            }

            @Override
            public Component getComponent() {
                return field;
            }
        };
    }
}
