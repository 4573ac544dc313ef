// Stand-in for the host platform's redundancy manager: one node, not redundant, master and active.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners are kept; a test plays a state change with playStateChange. */
public class RedundancyManager {
    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();
    private final RuntimeStateManager runtimeStateManager = new RuntimeStateManager();
    private volatile boolean redundancyEnabled = false;
    private volatile RedundancyState currentState = new RedundancyState(NodeRole.Master, ActivityLevel.Active);

    public RedundancyState getCurrentState() {
        return currentState;
    }

    public boolean isRedundancyEnabled() {
        return redundancyEnabled;
    }

    public boolean isActive() {
        return currentState.getActivityLevel() == ActivityLevel.Active;
    }

    public RuntimeStateManager getRuntimeStateManager() {
        return runtimeStateManager;
    }

    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    public void removeRedundancyStateListener(RedundancyStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tests only: sets whether redundancy is on and this node's role and activity, then tells
     * every listener (in the calling thread).
     */
    public void playStateChange(boolean redundancyEnabled, NodeRole role, ActivityLevel activityLevel) {
        this.redundancyEnabled = redundancyEnabled;
        RedundancyState state = new RedundancyState(role, activityLevel);
        currentState = state;
        for (RedundancyStateListener l : listeners) {
            l.redundancyStateChanged(state);
        }
    }
}
