// Stand-in for the host platform's provider of runtime state kept in step with the redundant peer.
package com.garvozo.ignition.gateway.redundancy.types;

import java.io.Serializable;

public interface RuntimeStateProvider {
    String getId();

    /** The whole state, sent to a peer that (re)connects. */
    Serializable getFullState();

    /** The whole state received from the peer. */
    void setFullState(Serializable state);

    /** An update received from the peer (a RuntimeStatePayload, or a full state). */
    void updateState(Serializable update);
}
