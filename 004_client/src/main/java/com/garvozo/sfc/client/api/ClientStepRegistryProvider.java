package com.garvozo.sfc.client.api;

/**
 * This interface should be implemented by the client module in order to provide access
 * to the step registry.
 */
public interface ClientStepRegistryProvider {
    /**
     * Returns the registry that ClientStepRegistry.getInstance hands out to callers.
     */
    ClientStepRegistry getStepRegistry();
}
