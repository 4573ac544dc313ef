// Stand-in for the host platform's edit action handler base: change listeners, and nothing allowed until overridden.
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractEditActionHandler implements EditActionHandler {
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return false;
    }

    @Override
    public void doDelete() {
        throw new UnsupportedOperationException("Delete is not possible here");
    }

    @Override
    public Transferable doCopy() {
        return null;
    }

    /** Copies, then deletes what was copied. */
    @Override
    public Transferable doCut() {
        Transferable t = doCopy();
        if (t != null) {
            doDelete();
        }
        return t;
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        throw new UnsupportedOperationException("Paste is not possible here");
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that canDelete/canCopy/canPaste may answer differently now. */
    protected void fireChangeEvent() {
        ChangeEvent e = new ChangeEvent(this);
        listeners.forEach(l -> l.stateChanged(e));
    }
}
