// Stand-in for the host platform's edit actions of a code editor: cut, copy, paste and delete of its selected text.
package com.garvozo.ignition.designer.model;

import com.jidesoft.editor.CodeEditor;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.text.JTextComponent;

public class CodeEditorEditActionHandler extends AbstractEditActionHandler {
    private final CodeEditor editor;

    public CodeEditorEditActionHandler(CodeEditor editor) {
        this.editor = editor;
        if (editor.getPainter() instanceof JTextComponent text) {
            text.addCaretListener(e -> fireChangeEvent());
        }
    }

    private boolean hasSelection() {
        String s = editor.getSelectedText();
        return s != null && !s.isEmpty();
    }

    @Override
    public boolean canDelete() {
        return editor.isEditable() && editor.isEnabled() && hasSelection();
    }

    @Override
    public boolean canCopy() {
        return hasSelection();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return editor.isEditable() && editor.isEnabled() && clipboard != null
            && clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
    }

    @Override
    public void doDelete() {
        editor.replaceSelection("");
    }

    @Override
    public Transferable doCopy() {
        return hasSelection() ? new StringSelection(editor.getSelectedText()) : null;
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        try {
            if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                editor.replaceSelection((String) clipboardContents.getTransferData(DataFlavor.stringFlavor));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to paste text", e);
        }
    }
}
