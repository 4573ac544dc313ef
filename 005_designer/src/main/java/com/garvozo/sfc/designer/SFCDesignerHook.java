/*
 * Designer module hook for the chart feature. Startup loads the message bundles, creates the chart
 * workspace and hangs its root folder under the project browser. It also registers one editor
 * factory per built-in step kind and builds the File > New menu entry. The same object serves as
 * the step editor registry, keyed by factory id, and hands out the client step registry used to
 * read and write chart XML. Save notifications flip a saving flag and commit open charts, so
 * startup must run before any save or menu query.
 */
package com.garvozo.sfc.designer;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.api.ClientStepRegistryProvider;
import com.garvozo.sfc.client.impl.ClientStepRegistryImpl;
import com.garvozo.sfc.client.scripting.ClientScriptingFunctions;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.designer.api.StepConfigRegistry;
import com.garvozo.sfc.designer.tree.SfcFolderNode;
import com.garvozo.sfc.designer.vision.SfcVisionInit;
import com.garvozo.sfc.designer.workspace.SfcWorkspace;
import com.garvozo.sfc.designer.workspace.editors.ActionStepEditor;
import com.garvozo.sfc.designer.workspace.editors.AssertionStepEditor;
import com.garvozo.sfc.designer.workspace.editors.BeginStepEditor;
import com.garvozo.sfc.designer.workspace.editors.EnclosingStepEditor;
import com.garvozo.sfc.scripting.SfcScriptingFunctionsPyWrapper;

import java.util.HashMap;
import java.util.Map;

public class SFCDesignerHook extends AbstractDesignerModuleHook
                             implements ClientStepRegistryProvider, StepConfigRegistry {

    /**
     * The cast assumes the module registered under "com.garvozo.sfc" is this hook; any
     * other type there throws ClassCastException.
     */
    public static SFCDesignerHook get(DesignerContext context) {
        return (SFCDesignerHook) context.getModule("com.garvozo.sfc");
    }

    /**
     * Handed out by getStepRegistry, for example when the folder node imports or creates chart
     * XML; it is created with the hook, so it exists before startup.
     */
    private ClientStepRegistry registry = new ClientStepRegistryImpl();
    private SfcWorkspace workspace;
    /**
     * Editor factories keyed by step factory id; this is a HashMap, so registering the same id
     * again replaces the earlier factory.
     */
    private Map<String, StepConfigFactory> configFactories = new HashMap<>();

    public SfcWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public void register(String stepFactoryId, StepConfigFactory factory) {
        configFactories.put(stepFactoryId, factory);
    }

    /**
     * Returns null for an id that no factory was registered under.
     */
    public StepConfigFactory getConfigFactory(String factoryId) {
        return configFactories.get(factoryId);
    }


    @Override
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
        BundleUtil.get().addBundle("sfc", getClass().getClassLoader(), "sfc-client");
        BundleUtil.get().addBundle("sfc", getClass().getClassLoader(), "sfc-designer");

        workspace = new SfcWorkspace(this, context);
        context.registerResourceWorkspace(workspace);
        context.getProjectBrowserRoot().addChild(SfcFolderNode.createRootNode(context, workspace));

        // The four built-in step kinds are registered through the same register method that other
        // modules call, each factory receiving the designer context.
        register("begin-step", new BeginStepEditor.BeginStepFactory(context));
        register("action-step", new ActionStepEditor.ActionStepFactory(context));
        register("assertion-step", new AssertionStepEditor.AssertionStepFactory(context));
        register("enclosing-step", new EnclosingStepEditor.EnclosingStepFactory(context));

        // Vision integration is set up only when that module is loaded, and the created object is
        // not kept.
        if (context.getModule("com.garvozo.vision") != null) {
            new SfcVisionInit(context);
        }

        // Builds File > New > new chart: the action sits at order 30000 inside "new", "new" sits
        // at 0 inside "file", and the result is merged into the menu bar at Integer.MIN_VALUE. A
        // null parent folder makes the action create charts at the chart root.
        JMenuMerge fileNew = new JMenuMerge("new");
        fileNew.add(30000, new SfcFolderNode.NewChartAction(context, workspace, null));

        JMenuMerge file = new JMenuMerge("file");
        file.add(0, fileNew);

        menu = new MenuBarMerge("com.garvozo.sfc");
        menu.add(Integer.MIN_VALUE, file);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Removes bundles under the same "sfc" key that both startup calls used.
        BundleUtil.get().removeBundle("sfc");
    }


    /**
     * Assigned only in startup, so getModuleMenu returns null until startup has run.
     */
    private MenuBarMerge menu;
    private boolean saving = false;

    @Override
    public void notifyProjectSaveStart(SaveContext save) {
        // Set before committing and cleared in notifyProjectSaveDone, so isSaving is true for the
        // whole save, including the commit below; this relies on the workspace set in startup.
        saving = true;
        // The commit is skipped when no chart editor is open.
        if (workspace.getInnerWorkspace().getOpenContainerCount() > 0) {
            workspace.commitOpenCharts(save);
        }
    }

    @Override
    public void notifyProjectSaveDone() { saving = false; }

    public boolean isSaving() { return saving; }

    @Override
    public MenuBarMerge getModuleMenu() { return menu; }

    @Override
    public ClientStepRegistry getStepRegistry() { return registry; }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        // Exposes the client scripting functions to scripts as system.sfc, with hints read from a
        // properties file.
        manager.addScriptModule("system.sfc",
            new SfcScriptingFunctionsPyWrapper(new ClientScriptingFunctions()),
            new PropertiesFileDocProvider());
    }

    @Override
    public String getResourceCategoryKey(ProjectResourceId resource) {
        // Returns the same key for every resource; the argument is ignored.
        return "sfc.Nav.RootNode";
    }

    @Override
    public Map<String, String> createPermissionKeys() {
        Map<String, String> bundleMap = new HashMap<>();
        // A single permission, keyed "sfc", labelled by the given bundle key.
        bundleMap.put("sfc", "sfc.ClientPermissions.sfc");

        return bundleMap;
    }
}
