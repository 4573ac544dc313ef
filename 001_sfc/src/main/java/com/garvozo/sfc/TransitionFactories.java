/*
 * Process-wide registry of transition factories keyed by each factory's id, backed by a concurrent
 * map so register and unregister can be called from any thread. Registering a factory whose id is
 * already present replaces the earlier one, and unregistering removes whatever factory holds that
 * id.
 */
package com.garvozo.sfc;

import com.google.common.collect.Maps;
import com.garvozo.sfc.api.elements.GatewayTransitionRegistry;
import com.garvozo.sfc.api.elements.TransitionFactory;

import java.util.Map;

public class TransitionFactories implements GatewayTransitionRegistry {

    private static final TransitionFactories Instance = new TransitionFactories();

    public static TransitionFactories get() {
        return Instance;
    }

    private final Map<String, TransitionFactory> factories;

    private TransitionFactories() {
        factories = Maps.newConcurrentMap();
    }

    public void register(TransitionFactory factory) {
        factories.put(factory.getId(), factory);
    }

    public void unregister(TransitionFactory factory) {
        factories.remove(factory.getId());
    }


}
