// Stand-in for the host platform's edit actions of a text field: cut, copy, paste and delete of its selected text.
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

public class JTextComponentEditActionHandler extends AbstractEditActionHandler {
    private final JTextComponent text;

    public JTextComponentEditActionHandler(JTextComponent text) {
        this.text = text;
        CaretListener l = e -> fireChangeEvent();
        text.addCaretListener(l);
    }

    private boolean hasSelection() {
        return text.getSelectionStart() != text.getSelectionEnd();
    }

    @Override
    public boolean canDelete() {
        return text.isEditable() && text.isEnabled() && hasSelection();
    }

    @Override
    public boolean canCopy() {
        return hasSelection();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return text.isEditable() && text.isEnabled() && clipboard != null
            && clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
    }

    @Override
    public void doDelete() {
        text.replaceSelection("");
    }

    @Override
    public Transferable doCopy() {
        String s = text.getSelectedText();
        return s == null ? null : new StringSelection(s);
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        try {
            if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                text.replaceSelection((String) clipboardContents.getTransferData(DataFlavor.stringFlavor));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to paste text", e);
        }
    }
}
