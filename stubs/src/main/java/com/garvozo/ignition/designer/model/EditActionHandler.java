// Stand-in for the host platform's edit action handler: what Edit > Cut/Copy/Paste/Delete do where it is active.
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

/** Listeners are told when what can be done may have changed. */
public interface EditActionHandler {
    boolean canDelete();

    boolean canCopy();

    default boolean canCut() {
        return canCopy() && canDelete();
    }

    boolean canPaste(Clipboard clipboard);

    void doDelete();

    /** What to put on the clipboard, or null when nothing was copied. */
    Transferable doCopy();

    Transferable doCut();

    void doPaste(Transferable clipboardContents);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
