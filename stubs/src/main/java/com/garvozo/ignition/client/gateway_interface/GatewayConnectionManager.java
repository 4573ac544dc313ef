// Stand-in for the host platform's client connection to the gateway: the logged-in user of the client's session.
package com.garvozo.ignition.client.gateway_interface;

public class GatewayConnectionManager {
    private static final GatewayConnectionManager INSTANCE = new GatewayConnectionManager();

    private GatewayConnectionManager() {
    }

    public static GatewayConnectionManager getInstance() {
        return INSTANCE;
    }

    /** The user name of the session set with ModuleRPCFactory.setClientSession, or null. */
    public String getUsername() {
        Object user = ModuleRPCFactory.getClientSession().getAttribute("userName");
        return user == null ? null : user.toString();
    }
}
