// Stand-in for the host platform's resource path: a resource type and a folder path such as "a/b".
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.Objects;

public class ResourcePath implements Serializable, com.garvozo.ignition.common.project.resource.ResourcePath {
    private final ResourceType resourceType;
    private final String folderPath;

    public ResourcePath(ResourceType resourceType, String folderPath) {
        this.resourceType = resourceType;
        this.folderPath = folderPath;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getFolderPath() {
        return folderPath;
    }

    @Override
    public ResourcePath getChild(String name) {
        return new ResourcePath(resourceType, folderPath.isEmpty() ? name : folderPath + "/" + name);
    }

    /** The last part of the folder path. */
    public String getName() {
        return folderPath.substring(folderPath.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath p && resourceType.equals(p.resourceType) && folderPath.equals(p.folderPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, folderPath);
    }

    @Override
    public String toString() {
        return resourceType + "/" + folderPath;
    }
}
