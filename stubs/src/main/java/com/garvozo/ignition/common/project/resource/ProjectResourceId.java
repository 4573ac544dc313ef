// Stand-in for the host platform's id of a resource in a project.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;
import java.util.Objects;

public class ProjectResourceId implements Serializable {
    private final String projectName;
    private final ResourcePath resourcePath;

    public ProjectResourceId(String projectName, ResourceType resourceType, String folderPath) {
        this(projectName, new ResourcePath(resourceType, folderPath));
    }

    public ProjectResourceId(String projectName, ResourcePath resourcePath) {
        this.projectName = projectName;
        this.resourcePath = resourcePath;
    }

    /** The id of the resource at a path as the designer names it. */
    public ProjectResourceId(String projectName, com.garvozo.ignition.common.project.resource.ResourcePath resourcePath) {
        this(projectName, new ResourceType(resourcePath.getResourceType().getModuleId(),
            resourcePath.getResourceType().getTypeId()), resourcePath.getFolderPath());
    }

    public String getProjectName() {
        return projectName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    public String getFolderPath() {
        return resourcePath.getFolderPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectResourceId id && projectName.equals(id.projectName) && resourcePath.equals(id.resourcePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectName, resourcePath);
    }

    @Override
    public String toString() {
        return "[" + projectName + "]" + resourcePath;
    }
}
