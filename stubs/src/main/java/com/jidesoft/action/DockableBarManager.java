// Stand-in for JIDE's dockable bar manager (commercial, not in jide-oss): the designer's manager of command bars, handed to workspaces.
package com.jidesoft.action;

/**
 * Declares none of JIDE's methods, such as addDockableBar.
 */
public interface DockableBarManager {
}
