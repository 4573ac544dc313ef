// Stand-in for the host platform's runtime state update on its way to the peer: provider id and payload.
package com.garvozo.ignition.gateway.redundancy;

import java.io.Serializable;

public class RuntimeStatePayload implements Serializable {
    private final String providerId;
    private final Serializable payload;

    public RuntimeStatePayload(String providerId, Serializable payload) {
        this.providerId = providerId;
        this.payload = payload;
    }

    public String getProviderId() {
        return providerId;
    }

    public Serializable getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "RuntimeStatePayload[" + providerId + ": " + payload + "]";
    }
}
