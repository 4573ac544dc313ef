// Stand-in for the host platform's gateway: one of each manager, on a projects folder and a data folder.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.launch.WebServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** The launcher (or a test) registers and starts modules through getModuleManager(), and stops all with shutdown(). */
public class GatewayContextImpl implements GatewayContext {
    private volatile ContextState state = ContextState.STARTING;
    private final Set<ScriptManager> scriptManagers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final ModuleManager moduleManager = new ModuleManager(this);
    private final ModuleServicesManager servicesManager = new ModuleServicesManager();
    private final SystemManager systemManager;
    private final ExecutionManager executionManager = new ExecutionManager("gateway-exec", 4);
    private final PersistenceInterface persistence;
    private final SchemaUpdater schemaUpdater;
    private final TagManager tagManager = new TagManager();
    private final RedundancyManager redundancyManager;
    private final LicenseManager licenseManager = new LicenseManager();
    private final ScriptManager scriptManager;
    private final ProjectManager projectManager;
    private volatile WebServer webServer;

    /** Reads the projects under projectsFolder; keeps settings and module data under dataFolder (made if missing). */
    public GatewayContextImpl(Path projectsFolder, Path dataFolder) {
        try {
            Files.createDirectories(dataFolder);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the data folder " + dataFolder, e);
        }
        systemManager = new SystemManager(dataFolder.toFile());
        redundancyManager = new RedundancyManager(dataFolder);
        persistence = new PersistenceInterface(dataFolder.resolve("localdb"));
        schemaUpdater = new SchemaUpdater(persistence);
        scriptManager = createScriptManager();
        projectManager = new ProjectManager(projectsFolder, this::createScriptManager);
        state = ContextState.RUNNING;
    }

    /** A new script manager, initialized by every module set up so far (and by later ones as they are). */
    public ScriptManager createScriptManager() {
        ScriptManager manager = new ScriptManager();
        scriptManagers.add(manager);
        moduleManager.initialize(manager);
        return manager;
    }

    List<ScriptManager> scriptManagers() {
        synchronized (scriptManagers) {
            return List.copyOf(scriptManagers);
        }
    }

    /** The web server the launcher started for this gateway, or null. */
    public WebServer getWebServer() {
        return webServer;
    }

    public void setWebServer(WebServer webServer) {
        this.webServer = webServer;
    }

    /** Stops the gateway: state STOPPING, web server stopped, modules shut down (latest first), executors stopped. */
    public void shutdown() {
        state = ContextState.STOPPING;
        if (webServer != null) {
            webServer.stop();
        }
        moduleManager.shutdownAll();
        executionManager.shutdown();
        state = ContextState.STOPPED;
    }

    @Override
    public ContextState getState() {
        return state;
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    @Override
    public ModuleServicesManager getModuleServicesManager() {
        return servicesManager;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return schemaUpdater;
    }

    @Override
    public PersistenceInterface getLocalPersistenceInterface() {
        return persistence;
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return persistence;
    }

    @Override
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public TagManager getTagManager() {
        return tagManager;
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return DefaultFunctionFactory.getSharedInstance();
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        return licenseManager.getLicenseState(moduleId);
    }
}
