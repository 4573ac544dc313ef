// Stand-in for JIDE's docking manager (commercial, not in jide-oss): the designer's manager of dockable frames, handed to workspaces.
package com.jidesoft.docking;

/**
 * Declares none of JIDE's methods, such as addFrame or showFrame.
 */
public interface DockingManager {
}
