// Stand-in for the host platform's runtime state manager: no peer; posts are kept and a test plays the peer.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no peer: posted updates are kept (what would go to the backup), and a test plays what a peer
 * would send with receiveUpdate / receiveFullState.
 */
public class RuntimeStateManager {
    private final Map<String, RuntimeStateProvider> providers = new ConcurrentHashMap<>();
    private final List<RuntimeStatePayload> posted = new CopyOnWriteArrayList<>();

    public void registerRuntimeProvider(RuntimeStateProvider provider) {
        providers.put(provider.getId(), provider);
    }

    public void unregisterRuntimeProvider(RuntimeStateProvider provider) {
        providers.remove(provider.getId(), provider);
    }

    public RuntimeStateProvider getProvider(String id) {
        return providers.get(id);
    }

    /**
     * Sends an update for the provider's counterpart on the peer: here it is only kept, as the
     * serialized copy the peer would get (taken now, so later changes to the objects do not show).
     */
    public void postRuntimeUpdate(String providerId, Serializable update) {
        posted.add(new RuntimeStatePayload(providerId, copy(update)));
    }

    private static Serializable copy(Serializable update) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(update);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Serializable) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Runtime update cannot be sent to the peer: " + update, e);
        }
    }

    /** Tests: what this node has posted for the peer, oldest first. */
    public List<RuntimeStatePayload> getPostedUpdates() {
        return List.copyOf(posted);
    }

    public void clearPostedUpdates() {
        posted.clear();
    }

    /** Tests: plays an update arriving from the peer, as the peer's post of that payload. */
    public void receiveUpdate(String providerId, Serializable update) {
        provider(providerId).updateState(new RuntimeStatePayload(providerId, update));
    }

    /** Tests: plays the peer's full state arriving. */
    public void receiveFullState(String providerId, Serializable state) {
        provider(providerId).setFullState(state);
    }

    private RuntimeStateProvider provider(String id) {
        RuntimeStateProvider p = providers.get(id);
        if (p == null) {
            throw new IllegalStateException("No runtime state provider registered as '" + id + "'");
        }
        return p;
    }
}
