// Stand-in for the host platform's designable container: the root component of a resource opened in a design panel.
package com.garvozo.ignition.client.designable;

import com.garvozo.ignition.common.project.resource.ResourcePath;

/** Implemented by a JComponent; the design panel shows it and the workspace finds it by its resource path. */
public interface DesignableContainer {
    ResourcePath getResourcePath();
}
