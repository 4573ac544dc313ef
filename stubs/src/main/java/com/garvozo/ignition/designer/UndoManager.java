// Stand-in for the host platform's undo manager: an undo and a redo stack per context (a chart, a project tree), the selected one driving Edit > Undo/Redo.
package com.garvozo.ignition.designer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Actions are added after they have been done; undo and redo act on the selected context's stacks. */
public class UndoManager {
    private static final Logger LOG = LoggerFactory.getLogger(UndoManager.class);
    private static final int LIMIT = 100;
    private static final UndoManager INSTANCE = new UndoManager();

    /** Something done that can be undone and done again. */
    public interface UndoAction {
        String getDescription();

        /** Reverts the action; false when it could not. */
        boolean undo();

        /** Does the action (again); false when it could not. */
        boolean execute();

        /** Whether, within a group of actions, this one may be undone out of order. */
        boolean isGroupSequenceIndependent();
    }

    private static final class Stacks {
        final Deque<UndoAction> undo = new ArrayDeque<>();
        final Deque<UndoAction> redo = new ArrayDeque<>();
    }

    private final Map<Object, Stacks> contexts = new HashMap<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Object selectedContext;

    public static UndoManager getInstance() {
        return INSTANCE;
    }

    /** Records an action already done in the context; the context's redo stack is cleared. */
    public synchronized void add(UndoAction action, Object context) {
        Stacks s = contexts.computeIfAbsent(context, c -> new Stacks());
        s.undo.push(action);
        while (s.undo.size() > LIMIT) {
            s.undo.removeLast();
        }
        s.redo.clear();
        fireChange();
    }

    public synchronized void setSelectedContext(Object context) {
        selectedContext = context;
        fireChange();
    }

    public synchronized Object getSelectedContext() {
        return selectedContext;
    }

    /** Forgets the context's stacks (e.g. its chart was closed). */
    public synchronized void destroyContext(Object context) {
        contexts.remove(context);
        if (context != null && context.equals(selectedContext)) {
            selectedContext = null;
        }
        fireChange();
    }

    public synchronized boolean canUndo() {
        Stacks s = contexts.get(selectedContext);
        return s != null && !s.undo.isEmpty();
    }

    public synchronized boolean canRedo() {
        Stacks s = contexts.get(selectedContext);
        return s != null && !s.redo.isEmpty();
    }

    /** The description of what undo would revert, or null. */
    public synchronized String getUndoDescription() {
        Stacks s = contexts.get(selectedContext);
        return s == null || s.undo.isEmpty() ? null : s.undo.peek().getDescription();
    }

    public synchronized String getRedoDescription() {
        Stacks s = contexts.get(selectedContext);
        return s == null || s.redo.isEmpty() ? null : s.redo.peek().getDescription();
    }

    /** Reverts the selected context's last action; false when there was none or it failed (it is then dropped). */
    public synchronized boolean undo() {
        Stacks s = contexts.get(selectedContext);
        if (s == null || s.undo.isEmpty()) {
            return false;
        }
        UndoAction a = s.undo.pop();
        boolean done = run(a::undo, a);
        if (done) {
            s.redo.push(a);
        }
        fireChange();
        return done;
    }

    /** Does the selected context's last undone action again. */
    public synchronized boolean redo() {
        Stacks s = contexts.get(selectedContext);
        if (s == null || s.redo.isEmpty()) {
            return false;
        }
        UndoAction a = s.redo.pop();
        boolean done = run(a::execute, a);
        if (done) {
            s.undo.push(a);
        }
        fireChange();
        return done;
    }

    private static boolean run(java.util.function.BooleanSupplier step, UndoAction a) {
        try {
            return step.getAsBoolean();
        } catch (RuntimeException e) {
            LOG.error("Undo/redo of '{}' failed", a.getDescription(), e);
            return false;
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        listeners.forEach(l -> l.stateChanged(e));
    }
}
