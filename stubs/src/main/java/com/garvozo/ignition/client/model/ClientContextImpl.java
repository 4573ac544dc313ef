// Stand-in for the host platform's client context as a client launcher makes it: modules by id, an executor, a script manager.
package com.garvozo.ignition.client.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.script.ScriptManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientContextImpl implements ClientContext {
    private final Map<String, Object> modules = new ConcurrentHashMap<>();
    private final ExecutionManager executionManager = new ExecutionManager("client", 2);
    private final ScriptManager scriptManager = new ScriptManager();

    /** The module's client hook, as the host registers it before starting it. */
    public void addModule(String moduleId, Object hook) {
        modules.put(moduleId, hook);
    }

    @Override
    public Object getModule(String moduleId) {
        return modules.get(moduleId);
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    /** Stops the client's executor. */
    public void shutdown() {
        executionManager.shutdown();
    }
}
