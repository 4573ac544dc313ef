// Stand-in for the host platform's module manager: modules by id, registered and started by the launcher.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * startModule runs what the host does: setup, initializeScriptManager for every script manager, startup
 * with the licence state, then the hook's routes are mounted.
 */
public class ModuleManager {
    private final GatewayContextImpl context;
    private final Map<String, GatewayModule> modules = Collections.synchronizedMap(new LinkedHashMap<>());

    ModuleManager(GatewayContextImpl context) {
        this.context = context;
    }

    /** The module of that id, or null. */
    public GatewayModule getModule(String moduleId) {
        return modules.get(moduleId);
    }

    public List<GatewayModule> getModules() {
        synchronized (modules) {
            return List.copyOf(modules.values());
        }
    }

    /** Installs the hook as the module of that id (not started yet). */
    public GatewayModule register(String moduleId, GatewayModuleHook hook) {
        GatewayModule module = new GatewayModule(moduleId, hook);
        if (modules.putIfAbsent(moduleId, module) != null) {
            throw new IllegalStateException("Module '" + moduleId + "' is already registered");
        }
        return module;
    }

    /**
     * setup(context); initializeScriptManager for every script manager made so far (later ones are
     * initialized as they are made); startup(licence state); then the routes are mounted under
     * the hook's alias.
     */
    public void startModule(String moduleId) {
        GatewayModule module = require(moduleId);
        GatewayModuleHook hook = module.getHook();
        hook.setup(context);
        module.setSetUp(true);
        context.scriptManagers().forEach(hook::initializeScriptManager);
        hook.startup(context.getLicenseState(moduleId));
        module.setStarted(true);
        hook.getMountPathAlias().ifPresent(alias -> {
            RouteGroup routes = new RouteGroup("/data/" + alias);
            hook.mountRouteHandlers(routes);
            module.setRoutes(routes);
        });
    }

    public void shutdownModule(String moduleId) {
        GatewayModule module = require(moduleId);
        if (module.isSetUp()) {
            module.setSetUp(false);
            module.setStarted(false);
            module.setRoutes(null);
            module.getHook().shutdown();
        }
    }

    /** Started modules, latest first. */
    void shutdownAll() {
        List<GatewayModule> list = new ArrayList<>(getModules());
        Collections.reverse(list);
        list.forEach(m -> shutdownModule(m.getId()));
    }

    void initialize(ScriptManager manager) {
        getModules().stream().filter(GatewayModule::isSetUp).forEach(m -> m.getHook().initializeScriptManager(manager));
    }

    private GatewayModule require(String moduleId) {
        GatewayModule module = modules.get(moduleId);
        if (module == null) {
            throw new IllegalArgumentException("No module registered as '" + moduleId + "'");
        }
        return module;
    }
}
