package com.garvozo.sfc.client.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.util.Changeable;
import com.garvozo.sfc.api.StepRegistry;

import java.util.Collection;

/**
 * The step registry holds references to all of the client UI factories for step.
 * New step types must be registered with this step before they are available for
 * places on charts created by end-users.
 */
public abstract class ClientStepRegistry extends AbstractChangeable implements StepRegistry, Changeable {
    /**
     * Casts the module registered under the SFC module id, so that module must implement
     * ClientStepRegistryProvider or a ClassCastException is thrown.
     */
    public static ClientStepRegistry getInstance(ClientContext context) {
        return ((ClientStepRegistryProvider)(context.getModule("com.garvozo.sfc"))).getStepRegistry();
    }

    /**
     * Registering a factory whose id is already present replaces the earlier one.
     */
    public abstract void register(ClientStepFactory factory);

    public abstract Optional<ClientStepFactory> getStepFactory(String id);

    public abstract Collection<ClientStepFactory> getFactories();
}
