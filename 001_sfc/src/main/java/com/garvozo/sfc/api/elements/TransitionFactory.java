package com.garvozo.sfc.api.elements;

/**
 * A transition type, registered by its id.
 */
public interface TransitionFactory {

    String getId();
}
