// Stand-in for the host platform's redundancy manager: one node, not redundant, master and active,
// unless the data folder's redundancy settings say otherwise.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners are kept; a test plays a state change with playStateChange. */
public class RedundancyManager {
    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();
    private final RuntimeStateManager runtimeStateManager = new RuntimeStateManager();
    private volatile boolean redundancyEnabled = false;
    private volatile RedundancyState currentState = new RedundancyState(NodeRole.Master, ActivityLevel.Active);

    /**
     * One node, not redundant, master and active; but as the host keeps its redundancy settings in
     * its data folder, "redundancy.properties" there (enabled=true, role=Master or Backup) makes a
     * node of a redundant pair, which starts Undecided until a test plays its activity level.
     */
    public RedundancyManager(Path dataFolder) {
        Path file = dataFolder.resolve("redundancy.properties");
        if (Files.isRegularFile(file)) {
            Properties settings = new Properties();
            try (Reader in = Files.newBufferedReader(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
            redundancyEnabled = Boolean.parseBoolean(settings.getProperty("enabled", "false"));
            NodeRole role = NodeRole.valueOf(settings.getProperty("role", "Master"));
            currentState = new RedundancyState(role, redundancyEnabled ? ActivityLevel.Undecided : ActivityLevel.Active);
        }
    }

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
