// Stand-in for the host platform's installed gateway module: id, hook and, once started, its routes.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.util.Optional;

public class GatewayModule {
    private final String id;
    private final GatewayModuleHook hook;
    private volatile boolean setUp;
    private volatile boolean started;
    private volatile RouteGroup routes;

    public GatewayModule(String id, GatewayModuleHook hook) {
        this.id = id;
        this.hook = hook;
    }

    public String getId() {
        return id;
    }

    public GatewayModuleHook getHook() {
        return hook;
    }

    public boolean isStarted() {
        return started;
    }

    /** The routes mounted under /data/alias, when the hook names an alias and the module has started. */
    public Optional<RouteGroup> getRoutes() {
        return Optional.ofNullable(routes);
    }

    boolean isSetUp() {
        return setUp;
    }

    void setSetUp(boolean setUp) {
        this.setUp = setUp;
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    void setRoutes(RouteGroup routes) {
        this.routes = routes;
    }

    @Override
    public String toString() {
        return "GatewayModule[" + id + "]";
    }
}
