// Stand-in for the host platform's designer context as a designer launcher makes it: one project of a gateway in the same process, the module hooks, workspaces, project browser and project save.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.ProjectBrowserRoot;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenuBar;

/**
 * The project is the gateway's project of that name (see DesignableProject); tags and expression
 * functions are the gateway's; scripts run in the designer's own script manager. A launcher adds each
 * module's hook (addModule), starts it (startModule: startup, then initializeScriptManager), shows
 * the project browser tree and the workspaces, and calls saveProject for File > Save.
 */
public class DesignerContextImpl implements DesignerContext {
    public static final String DEFAULT_TAG_PROVIDER = "default";

    private final GatewayContext gateway;
    private final DesignableProject project;
    private final Map<String, AbstractDesignerModuleHook> modules = new LinkedHashMap<>();
    private final Map<String, ResourceWorkspace> workspaces = new LinkedHashMap<>();
    private final ProjectBrowserRoot projectBrowserRoot;
    private final StatusBar statusBar = new StatusBar();
    private final ExecutionManager executionManager = new ExecutionManager("designer", 2);
    private final ScriptManager scriptManager = new ScriptManager();
    private Frame frame;

    public DesignerContextImpl(GatewayContext gateway, String projectName) {
        this.gateway = gateway;
        this.project = new DesignableProject(gateway.getProjectManager(), projectName);
        this.projectBrowserRoot = new ProjectBrowserRoot(this);
    }

    public GatewayContext getGatewayContext() {
        return gateway;
    }

    /** Registers the module's designer hook, as the host does before starting it. */
    public void addModule(String moduleId, AbstractDesignerModuleHook hook) {
        modules.put(moduleId, hook);
    }

    /** Starts the module's hook with the gateway's licence state, then lets it add its script modules. */
    public void startModule(String moduleId) throws Exception {
        AbstractDesignerModuleHook hook = modules.get(moduleId);
        if (hook == null) {
            throw new IllegalArgumentException("No module '" + moduleId + "'");
        }
        hook.startup(this, gateway.getLicenseState(moduleId));
        hook.initializeScriptManager(scriptManager);
    }

    @Override
    public Object getModule(String moduleId) {
        return modules.get(moduleId);
    }

    public List<AbstractDesignerModuleHook> getModules() {
        return List.copyOf(modules.values());
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public TagManager getTagManager() {
        return gateway.getTagManager();
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return gateway.getExpressionFunctionFactory();
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    @Override
    public DesignableProject getProject() {
        return project;
    }

    @Override
    public void registerResourceWorkspace(ResourceWorkspace workspace) {
        workspaces.put(workspace.getKey(), workspace);
    }

    public List<ResourceWorkspace> getResourceWorkspaces() {
        return List.copyOf(workspaces.values());
    }

    /** The workspace of that key (a project tree node's getWorkspaceName()), or null. */
    public ResourceWorkspace getResourceWorkspace(String key) {
        return workspaces.get(key);
    }

    @Override
    public AbstractNavTreeNode getProjectBrowserRoot() {
        return projectBrowserRoot;
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public String getDefaultTagProviderName() {
        return DEFAULT_TAG_PROVIDER;
    }

    @Override
    public XMLSerializer createSerializer() {
        return new XMLSerializer();
    }

    @Override
    public XMLDeserializer createDeserializer() {
        XMLDeserializer d = new XMLDeserializer();
        ClassLoader loader = modules.isEmpty() ? getClass().getClassLoader()
            : modules.values().iterator().next().getClass().getClassLoader();
        d.setClassLoader(loader);
        return d;
    }

    /** Every module's permission keys. */
    public Map<String, String> getPermissionKeys() {
        Map<String, String> keys = new TreeMap<>();
        modules.values().forEach(h -> keys.putAll(h.createPermissionKeys()));
        return keys;
    }

    /** Merges every module's menus into the bar. */
    public void mergeModuleMenus(JMenuBar bar) {
        for (AbstractDesignerModuleHook h : modules.values()) {
            MenuBarMerge menu = h.getModuleMenu();
            if (menu != null) {
                menu.merge(bar);
            }
        }
    }

    /**
     * Saves the project: every hook's notifyProjectSaveStart (open editors commit), then, unless one
     * aborted, the project is written to the gateway; notifyProjectSaveDone follows in every case.
     * Returns the save's context (isAborted, getAbortCause).
     */
    public SaveContext saveProject() throws IOException {
        SaveContext save = new SaveContext();
        try {
            for (AbstractDesignerModuleHook h : modules.values()) {
                h.notifyProjectSaveStart(save);
                if (save.isAborted()) {
                    break;
                }
            }
            if (!save.isAborted()) {
                project.save();
                save.setProgress(1f);
                projectBrowserRoot.refresh();
            }
        } finally {
            for (AbstractDesignerModuleHook h : modules.values()) {
                h.notifyProjectSaveDone();
            }
        }
        return save;
    }

    /** Shuts the hooks down (last started first) and the designer's executor. */
    public void shutdown() {
        List<AbstractDesignerModuleHook> hooks = new ArrayList<>(modules.values());
        Collections.reverse(hooks);
        for (AbstractDesignerModuleHook h : hooks) {
            try {
                h.shutdown();
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(DesignerContextImpl.class).error("Shutdown of {} failed", h, e);
            }
        }
        executionManager.shutdown();
    }
}
