// Stand-in for the host platform's base of the layout tools: the panel a tool works on, its key bindings and nudge actions.
package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.InteractionLayer;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class AbstractLayoutTool implements IDesignTool {
    protected DesignPanel panel;
    protected DesignableContainer designable;
    protected InteractionLayer interactionLayer;
    protected AbstractDesignableWorkspace workspace;

    private final Map<KeyStroke, Action> keyBindings = new LinkedHashMap<>();
    private boolean keysInitialized;

    @Override
    public void install(DesignPanel panel) {
        this.panel = panel;
        this.designable = panel.getDesignable();
        this.interactionLayer = panel.getInteractionLayer();
        this.workspace = panel.getWorkspace();
        if (!keysInitialized) {
            keysInitialized = true;
            initKeyboardActions();
        }
        keyBindings.forEach(this::bind);
    }

    @Override
    public void uninstall() {
        if (interactionLayer != null) {
            for (KeyStroke k : keyBindings.keySet()) {
                interactionLayer.getInputMap(JComponent.WHEN_FOCUSED).remove(k);
                interactionLayer.getActionMap().remove(k);
            }
        }
        panel = null;
        designable = null;
        interactionLayer = null;
    }

    /** Registers the tool's key bindings through addKeyBinding; called once, at the first install. */
    protected void initKeyboardActions() {
    }

    /** The action runs on the key while the tool's interaction layer has the focus. */
    protected void addKeyBinding(int keyCode, int modifiers, Action action) {
        KeyStroke k = KeyStroke.getKeyStroke(keyCode, modifiers);
        keyBindings.put(k, action);
        if (interactionLayer != null) {
            bind(k, action);
        }
    }

    private void bind(KeyStroke k, Action action) {
        interactionLayer.getInputMap(JComponent.WHEN_FOCUSED).put(k, k);
        interactionLayer.getActionMap().put(k, action);
    }

    /** Moves the workspace's selected items by one step (ten when large). */
    public abstract class AbstractNudgeAction extends AbstractAction {
        private final boolean large;

        protected AbstractNudgeAction(String name, boolean large) {
            super(name);
            this.large = large;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (workspace == null) {
                return;
            }
            List<JComponent> items = workspace.getSelectedItems();
            if (!items.isEmpty()) {
                nudge(items, large ? 10 : 1);
                if (interactionLayer != null) {
                    interactionLayer.repaint();
                }
            }
        }

        protected abstract void nudge(List<JComponent> items, int dist);
    }
}
