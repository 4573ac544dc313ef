// Stand-in for the host platform's base delegate for plain Swing items; its only subclass (the SFC workspace's) implements every delegate method itself.
package com.garvozo.ignition.designer.designable;

import java.awt.Container;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.JComponent;

public abstract class JComponentItemDelegate implements DesignableDelegate {

    /** The JComponent children of a container, in z-order. */
    public static class ChildIterator implements Iterator<JComponent> {
        private final Container container;
        private int next;

        public ChildIterator(JComponent container) {
            this.container = container;
            advance();
        }

        private void advance() {
            while (next < container.getComponentCount() && !(container.getComponent(next) instanceof JComponent)) {
                next++;
            }
        }

        @Override
        public boolean hasNext() {
            return next < container.getComponentCount();
        }

        @Override
        public JComponent next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            JComponent c = (JComponent) container.getComponent(next++);
            advance();
            return c;
        }
    }
}
