// Stand-in for the host platform's project resource: an id and its data files by name (none: a folder).
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ProjectResource {
    private final ProjectResourceId resourceId;
    private final Map<String, byte[]> data;

    public ProjectResource(ProjectResourceId resourceId, Map<String, byte[]> data) {
        this.resourceId = resourceId;
        this.data = new TreeMap<>(data);
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public ResourcePath getResourcePath() {
        return resourceId.getResourcePath();
    }

    public ResourceType getResourceType() {
        return resourceId.getResourceType();
    }

    /** The last part of the path: the name shown for the resource. */
    public String getResourceName() {
        return getResourcePath().getName();
    }

    public String getProjectName() {
        return resourceId.getProjectName();
    }

    /** The data stored under the key (a file name such as "sfc.xml"), or null. */
    public byte[] getData(String key) {
        byte[] bytes = data.get(key);
        return bytes == null ? null : bytes.clone();
    }

    public Set<String> getDataKeys() {
        return data.keySet();
    }

    public boolean isFolder() {
        return data.isEmpty();
    }

    /** Whether the other resource holds the same data under the same keys. */
    public boolean hasSameData(ProjectResource other) {
        return data.keySet().equals(other.data.keySet())
            && data.keySet().stream().allMatch(k -> Arrays.equals(data.get(k), other.data.get(k)));
    }

    @Override
    public String toString() {
        return resourceId.toString();
    }
}
