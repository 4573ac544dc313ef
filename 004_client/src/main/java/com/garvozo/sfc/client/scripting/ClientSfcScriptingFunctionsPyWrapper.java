/*
 * Client-side SFC scripting wrapper that passes the given RPC functions to its parent and takes
 * the username from the client's gateway connection.
 */
package com.garvozo.sfc.client.scripting;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.SfcScriptingFunctionsPyWrapper;

public class ClientSfcScriptingFunctionsPyWrapper extends SfcScriptingFunctionsPyWrapper {

    public ClientSfcScriptingFunctionsPyWrapper(SfcRpcFunctions delegate) {
        super(delegate);
    }

    @Override
    protected String getUsername() {
        // Read from the shared connection manager on every call rather than stored.
        return GatewayConnectionManager.getInstance().getUsername();
    }
}
