// Stand-in for the host platform's resource workspace: a module's main editing area in the designer, with its menus, toolbars and dockable frames.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

public interface ResourceWorkspace {
    /** Unique among the designer's workspaces; project tree nodes name it (getWorkspaceName). */
    String getKey();

    JComponent getWorkspace();

    /** Menus merged in while the workspace is active, or null. */
    MenuBarMerge getMenu();

    /** Toolbars shown while the workspace is active, or null. */
    List<CommandBar> getToolbars();

    /** Dockable frames shown beside the workspace. */
    Collection<ResourceWorkspaceFrame> getFrames();

    /** The Edit menu's handler while the workspace has the focus. */
    EditActionHandler getEditActionHandler();

    /** Puts the workspace's frames and bars back to their initial layout. */
    void resetFrames(DockingManager dockingManager, DockableBarManager barManager);

    void onActivation();

    void onDeactivation();

    boolean isActiveWorkspace();
}
