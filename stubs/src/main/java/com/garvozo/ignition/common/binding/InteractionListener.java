// Stand-in for the host platform's listener told when a bound expression's inputs change.
package com.garvozo.ignition.common.binding;

@FunctionalInterface
public interface InteractionListener {
    void childInteractionUpdated();
}
