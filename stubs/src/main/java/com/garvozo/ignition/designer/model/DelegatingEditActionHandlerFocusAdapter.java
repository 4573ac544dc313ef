// Stand-in for the host platform's focus adapter that points a delegating edit handler at a component's handler while it has the focus.
package com.garvozo.ignition.designer.model;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;

/**
 * On focus gained the delegator forwards to the delegate. On focus lost it lets go only when the focus
 * moves to another component inside parent; focus leaving the parent (to a menu, say) keeps the delegate,
 * so Edit menu actions still reach the component.
 */
public class DelegatingEditActionHandlerFocusAdapter extends FocusAdapter {
    private final Component parent;
    private final DelegatingEditActionHandler delegator;
    private final EditActionHandler delegate;

    public DelegatingEditActionHandlerFocusAdapter(Component parent, DelegatingEditActionHandler delegator,
                                                   EditActionHandler delegate) {
        this.parent = parent;
        this.delegator = delegator;
        this.delegate = delegate;
    }

    @Override
    public void focusGained(FocusEvent e) {
        delegator.setDelegate(delegate);
    }

    @Override
    public void focusLost(FocusEvent e) {
        Component to = e == null ? null : e.getOppositeComponent();
        if (to != null && SwingUtilities.isDescendingFrom(to, parent) && delegator.getDelegate() == delegate) {
            delegator.setDelegate(null);
        }
    }
}
