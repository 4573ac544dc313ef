// Stand-in for the host platform's delegating edit action handler: forwards to whichever handler is current (none: nothing allowed).
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

public class DelegatingEditActionHandler extends AbstractEditActionHandler {
    private EditActionHandler delegate;
    private final ChangeListener relay = e -> fireChangeEvent();

    public DelegatingEditActionHandler(EditActionHandler delegate) {
        setDelegate(delegate);
    }

    public EditActionHandler getDelegate() {
        return delegate;
    }

    /** Switches the target; the listeners are told, and hear the new target's changes from now on. */
    public void setDelegate(EditActionHandler delegate) {
        if (this.delegate == delegate) {
            return;
        }
        if (this.delegate != null) {
            this.delegate.removeChangeListener(relay);
        }
        this.delegate = delegate;
        if (delegate != null) {
            delegate.addChangeListener(relay);
        }
        fireChangeEvent();
    }

    @Override
    public boolean canDelete() {
        return delegate != null && delegate.canDelete();
    }

    @Override
    public boolean canCopy() {
        return delegate != null && delegate.canCopy();
    }

    @Override
    public boolean canCut() {
        return delegate != null && delegate.canCut();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return delegate != null && delegate.canPaste(clipboard);
    }

    @Override
    public void doDelete() {
        if (delegate != null) {
            delegate.doDelete();
        }
    }

    @Override
    public Transferable doCopy() {
        return delegate == null ? null : delegate.doCopy();
    }

    @Override
    public Transferable doCut() {
        return delegate == null ? null : delegate.doCut();
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        if (delegate != null) {
            delegate.doPaste(clipboardContents);
        }
    }
}
