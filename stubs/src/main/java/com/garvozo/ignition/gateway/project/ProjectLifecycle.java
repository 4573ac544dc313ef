// Stand-in for the host platform's project lifecycle: told of the project's resources at start, on change and at shutdown.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.List;

public abstract class ProjectLifecycle {
    private volatile RuntimeProject project;

    protected ProjectLifecycle(RuntimeProject project) {
        this.project = project;
    }

    /** The project as last announced. */
    public RuntimeProject getProject() {
        return project;
    }

    protected void onStartup(List<ProjectResource> resources) {
    }

    protected void onShutdown(List<ProjectResourceId> resources) {
    }

    protected void onResourcesCreated(List<ProjectResource> resources) {
    }

    protected void onResourcesModified(List<ProjectResource> resources) {
    }

    protected void onResourcesDeleted(List<ProjectResourceId> resources) {
    }

    void update(RuntimeProject newProject, List<ProjectResource> created, List<ProjectResource> modified,
                List<ProjectResourceId> deleted) {
        project = newProject;
        if (!deleted.isEmpty()) {
            onResourcesDeleted(deleted);
        }
        if (!created.isEmpty()) {
            onResourcesCreated(created);
        }
        if (!modified.isEmpty()) {
            onResourcesModified(modified);
        }
    }
}
