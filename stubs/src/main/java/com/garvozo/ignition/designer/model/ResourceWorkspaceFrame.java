// Stand-in for the host platform's dockable frame of a resource workspace (a component; the designer docks it beside the workspace).
package com.garvozo.ignition.designer.model;

public interface ResourceWorkspaceFrame {
    /** Whether the frame is shown when its workspace is first activated. */
    boolean isInitiallyVisible();
}
