/*
 * Keeps one process-wide map from factory id to step factory. Modules add and drop factories
 * through register and unregister, and a lookup by id returns a Guava Optional.
 */
package com.garvozo.sfc.api.elements;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.garvozo.sfc.api.StepRegistry;

import java.util.Map;

/**
 * The gateway's step types, keyed by factory id.
 */
public class GatewayStepRegistry implements StepRegistry {

    private static final GatewayStepRegistry Instance = new GatewayStepRegistry();

    public static GatewayStepRegistry get() {
        return Instance;
    }

    private final Map<String, StepFactory> factories = Maps.newConcurrentMap();

    private GatewayStepRegistry() {
    }

    /**
     * A factory with an id already registered replaces the earlier one.
     */
    public void register(StepFactory factory) {
        factories.put(factory.getId(), factory);
    }

    public void unregister(StepFactory factory) {
        // Removes by the factory's id, so it also drops a different factory registered later under
        // the same id.
        factories.remove(factory.getId());
    }

    @Override
    public Optional<StepFactory> getStepFactory(String factoryId) {
        // The null check comes first because the concurrent map from Maps.newConcurrentMap rejects
        // null keys; an unknown id gives absent.
        return factoryId == null ? Optional.absent() : Optional.fromNullable(factories.get(factoryId));
    }
}
