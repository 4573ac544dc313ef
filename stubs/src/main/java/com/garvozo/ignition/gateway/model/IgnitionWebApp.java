// Stand-in for the host platform's gateway web application: Wicket pages reach the gateway context through it.
package com.garvozo.ignition.gateway.model;

import org.apache.wicket.protocol.http.WebApplication;

/** The web server that serves it subclasses it and gives the home page. */
public abstract class IgnitionWebApp extends WebApplication {
    private final GatewayContext context;

    protected IgnitionWebApp(GatewayContext context) {
        this.context = context;
    }

    public GatewayContext getContext() {
        return context;
    }
}
