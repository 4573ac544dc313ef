// Stand-in for the host platform's designer module hook: what a module does when the designer starts it, saves the project and stops.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;

import java.util.Map;

/** The designer calls startup, then initializeScriptManager; notifyProjectSaveStart/Done around each project save. */
public abstract class AbstractDesignerModuleHook {
    /** The module starts: registers its workspaces, project tree nodes and the like with the context. */
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    /** The designer closes: the module lets go of what it registered. */
    public void shutdown() {
    }

    /** Adds the module's script modules to the designer's script manager. */
    public void initializeScriptManager(ScriptManager manager) {
    }

    /** Before the project is written: open editors commit into the project; save.abort(...) stops the save. */
    public void notifyProjectSaveStart(SaveContext save) {
    }

    /** After the project was written (or the save aborted). */
    public void notifyProjectSaveDone() {
    }

    /** The menus merged into the designer's menu bar, or null. */
    public MenuBarMerge getModuleMenu() {
        return null;
    }

    /** The bundle key of the category the resource is listed under (e.g. in the project's resource lists), or null. */
    public String getResourceCategoryKey(ProjectResourceId resource) {
        return null;
    }

    /** Permission keys the module adds (key to bundle key of its description). */
    public Map<String, String> createPermissionKeys() {
        return Map.of();
    }
}
