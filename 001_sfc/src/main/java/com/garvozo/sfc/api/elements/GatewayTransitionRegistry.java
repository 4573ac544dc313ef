/*
 * Contract for adding and removing transition factories, which are identified by getId.
 */
package com.garvozo.sfc.api.elements;

/**
 * The gateway's transition types.
 */
public interface GatewayTransitionRegistry {

    void register(TransitionFactory factory);

    void unregister(TransitionFactory factory);
}
