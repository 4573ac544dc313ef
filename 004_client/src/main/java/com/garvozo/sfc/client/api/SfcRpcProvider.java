package com.garvozo.sfc.client.api;

import com.garvozo.sfc.rpc.SfcRpcFunctions;

/**
 * Provides an SFC RPC function interface for scripting etc
 */
public interface SfcRpcProvider {

    /**
     * May return null before the provider has finished starting up.
     */
    SfcRpcFunctions getRpc();
}
