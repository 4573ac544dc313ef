// Stand-in for the host platform's listener to a project's resource changes, for the resource types its filter accepts.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.List;

public interface ProjectResourceListener {
    void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources);

    void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources);

    void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources);

    /** Which resources the listener hears of. */
    ResourceFilter getResourceFilter();
}
