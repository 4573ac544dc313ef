// Stand-in for the host platform's no-op redundancy state listener, to override as needed.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyStateAdapter implements RedundancyStateListener {
    @Override
    public void redundancyStateChanged(RedundancyState newState) {
    }
}
