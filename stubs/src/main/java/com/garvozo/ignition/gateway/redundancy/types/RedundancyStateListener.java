// Stand-in for the host platform's listener told when this gateway's redundancy state changes.
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {
    void redundancyStateChanged(RedundancyState newState);
}
