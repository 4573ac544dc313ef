/*
 * Gateway version of the SFC scripting wrapper, which gives it the shared RPC delegate and takes
 * usernames from the gateway audit context.
 */
package com.garvozo.sfc.scripting;

import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.sfc.rpc.SfcRpcFunctions;

public class GatewaySfcScriptingFunctionsPyWrapper extends SfcScriptingFunctionsPyWrapper
{
    private final GatewayContext context;

    public GatewaySfcScriptingFunctionsPyWrapper( GatewayContext context, SfcRpcFunctions delegate )
    {
        super( delegate );
        this.context = context;
    }

    protected String getUsername()
    {
        // The actor of the current audit context is used, and "Unknown" is used when there is no
        // context.
        return context.getAuditManager()
                .getAuditContext()
                .map( AuditContext::getActor )
                .orElse( "Unknown" );
    }
}
